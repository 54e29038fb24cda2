package com.zalrebex.zangi.extended.dragview;

import android.view.View;

import java.util.List;

/**
 * What a drag carries: the row being dragged, its item, and the list the item comes from.
 */
public class DragPayload {
    private final View view;
    private final DragItem item;
    private final List<DragItem> list;

    public DragPayload(View view, DragItem item, List<DragItem> list) {
        this.view = view;
        this.item = item;
        this.list = list;
    }

    public View getView() {
        return view;
    }

    public DragItem getItem() {
        return item;
    }

    public List<DragItem> getList() {
        return list;
    }
}
