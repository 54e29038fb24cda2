/*
 * Binds sticker items into a RecyclerView grid where each cell is a bare ImageView filled by an
 * ImageLoader subclass. The loader first tries the sticker bundled in the app's assets. If that
 * fails, it falls back to a downloaded file under the stickers storage path, inside the
 * density-specific folder. Taps report the bound position to the StickerClickListener given to the
 * constructor. calculateColumnCount supplies the grid's column count for the current orientation.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.utils.UiHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StickerGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface StickerClickListener {
        void onStickerClick2(int position);
    }

    ArrayList<RecentStickersItem> items = new ArrayList<>();
    private Context context;
    private StickerClickListener listener;
    ImageLoader imageLoader;
    private int minDimension;
    private int maxDimension;
    private int itemWidth;
    private int[] screenSize;

    class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        String fileName;

        public StickerViewHolder(View itemView) {
            super(itemView);
            // The cast requires each item view to be an ImageView, which onCreateViewHolder
            // provides.
            imageView = (ImageView) itemView;
        }
    }

    public StickerGridAdapter(StickerClickListener itemClickListener, ArrayList<RecentStickersItem> items, Context context) {
        this.context = context;
        this.listener = itemClickListener;
        this.items = items;
        imageLoader = new ImageLoader(context, true) {
            @Override
            protected Bitmap decodeImage(Object url) {
                // The asset copy is tried first at the asset folder plus the name plus ".png", for
                // example "<folder>/1234_05.png".
                String str = ((FileUtils.getStickerAssetFolder(context) + "/" + url.toString()))+".png";
                Bitmap b = null;
                try (InputStream is = MainApplication.Companion.getMainContext().getAssets().open(str)) {
                    b = BitmapFactory.decodeStream(is);
                } catch (IOException e) {
                    // not bundled in assets, read the downloaded sticker file instead
                    String dir = url.toString().substring(0, 4) + "/";
                    // The first four characters of the name select the subfolder, so names need at
                    // least four characters. For example, "1234_05" is read from stickersPath +
                    // "1234/" + densityFolder + "/1234_05.png", with ".png" appended only when it
                    // is missing.
                    if (url.toString().endsWith(".png")) {
                        b = BitmapFactory.decodeFile(StoragePaths.FileStorageHelper.getStickersPath() + dir + FileUtils.getDensityFolderName() + "/" + url.toString());
                    } else {
                        b = BitmapFactory.decodeFile(StoragePaths.FileStorageHelper.getStickersPath() + dir + FileUtils.getDensityFolderName() + "/" + url.toString() + ".png");
                    }
                    e.printStackTrace();
                }
                // Null is returned when neither the asset nor the downloaded file can be decoded.
                return b;
            }
        };
        // Captured once at construction and reused by every calculateColumnCount call.
        screenSize = UiHelper.getDisplaySize(MainApplication.Companion.getMainContext());
    }

    private void dispatchClick(int position, View v) {
        listener.onStickerClick2(position);
    }

    private void loadStickerImage(RecentStickersItem item, ImageView imageView) {
        imageLoader.loadImage(item.getFileName(), imageView, 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StickerViewHolder holder2 = (StickerViewHolder) holder;
        RecentStickersItem item = items.get(position);
        ((StickerViewHolder) holder).fileName = item.getFileName();
        // Each cell is a third of the screen width wide and 40dp tall per vertical unit of the
        // sticker, so a 1080px screen and a yCount of 2 give a 360px by 80dp cell.
        itemWidth = NotificationHelper.getInstance().getScreenInfo().getScreenWidth() / 3;
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(itemWidth, UiHelper.dpToPxInt(40) * item.getyCount());
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
        holder2.imageView.setLayoutParams(lp1);
        loadStickerImage(item, holder2.imageView);
        // The click reports the position passed to this bind call.
        holder2.imageView.setOnClickListener(view -> dispatchClick(position, view));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        StickerViewHolder holder = new StickerViewHolder(view);
        return holder;
    }

    /**
     * Portrait always returns 3 columns. Landscape divides the long side by a third of the short
     * side using integer division, so 1920x1080 gives 1920 / 360 = 5.
     */
    public int calculateColumnCount(boolean landscape) {
        // Taking min and max makes the result independent of which side the display size lists
        // first.
        minDimension = Math.min(screenSize[0], screenSize[1]);
        maxDimension = Math.max(screenSize[0], screenSize[1]);
        // in landscape fit as many columns as a portrait-width third allows
        if (landscape) return maxDimension / (minDimension / 3);
        else return 3;
    }

    public void setItems(ArrayList<RecentStickersItem> items) {
        // Replaces the list by reference without notifying, so callers must refresh the adapter
        // themselves.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
