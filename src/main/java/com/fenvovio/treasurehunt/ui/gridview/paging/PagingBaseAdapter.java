package com.fenvovio.treasurehunt.ui.gridview.paging;

import java.util.List;

/**
 * Base of the paged list adapters: holds the items of the pages loaded so far. Subclasses read the
 * list and replace it when a new page set arrives.
 *
 * @param <T> type of the list entries
 */
public abstract class PagingBaseAdapter<T> extends android.widget.BaseAdapter {

    /** Entries shown by the adapter. */
    protected List<T> items;

    public PagingBaseAdapter(List<T> items) {
        this.items = items;
    }
}
