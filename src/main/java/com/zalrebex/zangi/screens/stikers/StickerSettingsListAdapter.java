/*
 * Supplies the rows of a list of DragItem entries, each with an image, the item's key as text, and
 * a faded look when the item is not visible. The adapter does not copy the list it is given.
 * getList returns that same list, so any change made to it shows up on the next
 * notifyDataSetChanged without rebuilding the adapter. Each row is built once and then reused, and
 * every bind fills in all of the row's content again.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.extended.dragview.DragItem;
import com.zalrebex.zangi.utils.UiHelper;

import java.util.List;

/**
 * Rows of the sticker settings list: each installed pack's icon and id. A hidden pack is shown
 * faded. The list is the live one the drag handler moves items in and out of.
 */
public class StickerSettingsListAdapter extends BaseAdapter {

    /**
     * Alpha for a row whose item is not visible; visible rows get full opacity, so 1 against 0.4.
     */
    private static final float HIDDEN_ALPHA = 0.4f;

    private final Context context;
    /**
     * The caller's own list, held by reference; its order and size are the order and count of
     * rows.
     */
    private final List<DragItem> list;

    public StickerSettingsListAdapter(Context context, List<DragItem> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Returns the same list object the adapter reads, so changes made through it appear after the
     * next notifyDataSetChanged.
     */
    public List<DragItem> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from the item's own id rather than its position, so an item keeps its
        // id when it moves.
        return list.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is always a LinearLayout built below, with the image at child 0 and the
        // text at child 1; the bind code below relies on that order.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = UiHelper.dpToPxInt(8);
            row.setPadding(padding * 2, padding, padding * 2, padding);
            row.addView(new ImageView(context), new LinearLayout.LayoutParams(UiHelper.dpToPxInt(48), UiHelper.dpToPxInt(48)));
            TextView name = new TextView(context);
            name.setPadding(padding * 2, 0, 0, 0);
            row.addView(name);
        }
        // Bitmap, key and alpha are all set on every bind, so a recycled row never keeps the
        // previous item's content.
        DragItem item = list.get(position);
        ((ImageView) row.getChildAt(0)).setImageBitmap(item.getBitmap());
        ((TextView) row.getChildAt(1)).setText(item.getKey());
        // The alpha is set both ways because a reused row may still carry the faded alpha of a
        // hidden item.
        row.setAlpha(item.isVisible() ? 1f : HIDDEN_ALPHA);
        return row;
    }
}
