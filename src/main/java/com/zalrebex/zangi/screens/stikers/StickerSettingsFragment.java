/*
 * Shows the downloaded, non-default sticker packs as a list that can be reordered by dragging and
 * toggled by tapping. onCreateView loads the items, builds the adapter over that same list and
 * wires the listeners: the drag listener sits on the panel, and the click and long-click listeners
 * sit on the inner ListView. A long press starts a drag that carries a DragPayload as local state.
 * On drop, the handler uses that payload to take the item out of its source list, append it to the
 * target list, and rewrite every pack's sort value through the chat manager.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.extended.dragview.DragItem;
import com.zalrebex.zangi.extended.dragview.DragPayload;
import com.zalrebex.zangi.extended.dragview.LinearLayoutListView;
import com.zalrebex.zangi.screens.BaseZangiFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerSettingsFragment extends BaseZangiFragment {
    private static String tag = StickerSettingsFragment.class.getCanonicalName();

    private LinearLayoutListView listPanel;
    private ListView listView;
    private StickerSettingsListAdapter adapter;
    private List<DragItem> items;

    /**
     * Only ACTION_DROP does any work. Returning true for every action, including
     * ACTION_DRAG_STARTED, keeps the panel receiving the later events of the drag, the drop among
     * them.
     */
    View.OnDragListener dragListener = new View.OnDragListener() {

        @Override
        public boolean onDrag(View v, DragEvent event) {

            switch (event.getAction()) {

                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    break;
                case DragEvent.ACTION_DROP:
                    // The local state must be the DragPayload built in onItemLongClick, which
                    // carries the dragged row view, its DragItem and the list it came from.
                    DragPayload dragPayload = (DragPayload) event.getLocalState();
                    View draggedItem = dragPayload.getView();
                    DragItem outItem = dragPayload.getItem();
                    List<DragItem> oldList = dragPayload.getList();

                    // The source adapter is reached through the dragged row's parent ListView, so
                    // the row must still be attached to its list when the drop arrives.
                    ListView oldListView = (ListView) draggedItem.getParent();

                    StickerSettingsListAdapter oldAdapter = (StickerSettingsListAdapter) oldListView.getAdapter();

                    // v is the view this listener is registered on, the LinearLayoutListView
                    // panel; the adapter of its inner ListView supplies the destination list.
                    LinearLayoutListView newView = (LinearLayoutListView) v;
                    ListView newListView = newView.getListView();
                    StickerSettingsListAdapter newAdapter = (StickerSettingsListAdapter) newListView.getAdapter();

                    List<DragItem> newList = newAdapter.getList();

                    // The item is added only when removal succeeded, so it never appears twice.
                    // Here source and destination are the same list, so the item just moves to the
                    // end: rows A, B, C with B dropped become A, C, B.
                    boolean currentItemRemoved = removeItem(oldList, outItem);

                    if (currentItemRemoved) {
                        addItem(newList, outItem);
                        // the new order is kept: the packs' sort ids follow the rows, all below the default pack's 0
                        for (int i = 0; i < newList.size(); i++) {
                            // With three rows, positions 0, 1 and 2 get the values -3, -2 and -1.
                            // Each row's id is the package key that loadStickers stored.
                            getChatManager().setStickerTime(getChatManager().getStickerById((int) newList.get(i).getId()).getId(), i - newList.size());
                        }
                    }
                    // Both adapters are refreshed even when nothing moved; when they are the same
                    // adapter it is simply notified twice.
                    oldAdapter.notifyDataSetChanged();
                    newAdapter.notifyDataSetChanged();

                    ListView listView = newView.getListView();
                    // Scrolls to the last row, where addItem appended the dropped item.
                    listView.smoothScrollToPosition(newAdapter.getCount() - 1);

                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    break;
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes items, which is the list the adapter was built over, so the tapped
            // row and its DragItem line up. The DragItem's id is the package key that
            // getStickerById expects.
            StickerBucket stickerBucket = getChatManager().getStickerById((int) items.get(position).getId());
            // a tap shows or hides the pack in the chat's sticker panel; the row fades when hidden
            stickerBucket.setShow(!stickerBucket.isVisible());
            // The row's visible flag is copied from the bucket after the toggle so the row and the
            // pack agree, and the changed bucket is then handed to the chat manager.
            items.get(position).setVisible(stickerBucket.isVisible());
            getChatManager().updateStickerPackage(stickerBucket);
            adapter.notifyDataSetChanged();
        }
    };

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
            // The payload holds the adapter's live list, not a copy, so the drop handler removes
            // the item from exactly the list the row is shown from.
            DragItem item = (DragItem) a.getItemAtPosition(position);
            StickerSettingsListAdapter stickerSettingsListAdapter = (StickerSettingsListAdapter) a.getAdapter();
            List<DragItem> currentList = stickerSettingsListAdapter.getList();

            DragPayload dragPayload = new DragPayload(v, item, currentList);

            // The clip data is empty. Everything the drop needs travels as local state, which
            // Android delivers only to views in the same activity.
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
            v.startDrag(data, shadowBuilder, dragPayload, 0);
            return true;
        }
    };

    /**
     * List.remove(Object) matches by equals, removes only the first match and returns false when
     * nothing matched; the drop handler relies on that result.
     */
    private boolean removeItem(List<DragItem> fromItems, DragItem itemToRemove) {
        return fromItems.remove(itemToRemove);
    }

    private boolean addItem(List<DragItem> toItems, DragItem itemToAdd) {
        return toItems.add(itemToAdd);
    }

    public StickerSettingsFragment() {
        setCurrentScreen(ScreenType.STICKERS_PREVIEW);
        onPhoneNumberSelected(tag);
    }

    /**
     * Rebuilds items from the chat manager's sticker list. It keeps only packs that are not
     * default, are downloaded, and have an avatar.png at stickers dir + key + density folder +
     * "/other/avatar.png"; a pack whose file is missing is left out. Integer.parseInt throws if a
     * key is not numeric.
     */
    private void loadStickers() {
        items = new ArrayList<>();
        List<StickerBucket> list = getChatManager().getStickerList();
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isDefault() && list.get(i).isDownloaded()) {
                // the pack's folder and getStickerById go by the package id, the bucket's key (its id is the row's)
                long key = Integer.parseInt(list.get(i).getKey());
                File sticker = new File(StoragePaths.instance.getStickersDir() + key + FileUtils.getDensityFolder(getActivity()) + "/other/avatar.png");
                if (sticker.exists()) {
                    // decodeFile returns null when the file cannot be decoded, and the item is
                    // still added with that null bitmap.
                    Bitmap bitmap = BitmapFactory.decodeFile(sticker.getAbsolutePath());
                    DragItem item = new DragItem(bitmap, key + "");
                    // Hidden packs start with the row's visible flag off; visible packs keep
                    // DragItem's own default.
                    if (!list.get(i).isVisible()) {
                        item.setVisible(false);
                    }
                    item.setId(key);
                    items.add(item);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The panel is given the ListView because the drop handler reads it back through
        // getListView. loadStickers must run before the adapter is built, because the adapter
        // receives the items reference.
        View parentView = inflater.inflate(R.layout.stickers_settings_fragment, container, false);
        listPanel = (LinearLayoutListView) parentView.findViewById(R.id.list_panel);
        listView = (ListView) parentView.findViewById(R.id.drag_list_view);
        listPanel.setOnDragListener(dragListener);
        listPanel.setListView(listView);
        loadStickers();
        adapter = new StickerSettingsListAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setOnItemClickListener(itemClickListener);

        return parentView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
