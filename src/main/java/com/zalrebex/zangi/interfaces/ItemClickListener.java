package com.zalrebex.zangi.interfaces;

import android.view.View;

/**
 * Clicks on the rows of a list. The adapters report onItemClick and onItemLongClick; a screen may
 * take them under the names onItemClicked and onItemLongClicked instead.
 */
public interface ItemClickListener {

    default void onItemClick(View view, int position) {
        onItemClicked(view, position);
    }

    default void onItemLongClick(View view, int position) {
        onItemLongClicked(view, position);
    }

    default void onItemClicked(View view, int position) {
    }

    default void onItemLongClicked(View view, int position) {
    }

    /** A click on a part of the list that is not a row, such as a header button. */
    default void onClick(View view) {
    }
}
