// Stand-in for the host platform (kd.bos): listens for a list control about to read its rows, and
// may hand it a data provider of its own.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
