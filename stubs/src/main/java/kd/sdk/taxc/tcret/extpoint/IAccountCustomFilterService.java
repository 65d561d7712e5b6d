// Stand-in for the maker's extension SDK (kd.sdk): extension point that may change the filters of an account fetch, written from the module's callers.
package kd.sdk.taxc.tcret.extpoint;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface IAccountCustomFilterService {

    /** Receives the live filter list of the fetch; an implementation may add, remove or replace filters in it. */
    void setFilters(List<QFilter> filterList);
}
