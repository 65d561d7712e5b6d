// Stand-in for the host platform (kd.bos): an entry shown as cards; a grid whose selected card is
// its selected row; custom properties set per card are not drawn.
package kd.bos.form.cardentry;

import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    /** Selects and focuses a card without firing events. */
    public void selectCard(int row) {
        select(new int[] {row});
    }

    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
    }
}
