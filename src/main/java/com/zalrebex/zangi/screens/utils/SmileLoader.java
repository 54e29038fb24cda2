/*
 * Finds the smiley whose label equals the given key and decodes the drawable resource whose id it
 * holds as its count. It returns null when no label matches.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangi.items.NumberedLabel;
import com.zalrebex.zangi.utils.SmileyProvider;

/**
 * Loads a bundled smiley's picture, keyed by its code (e.g. "(LIKE)").
 */
public class SmileLoader extends ImageLoader {

    public SmileLoader(Context context) {
        super(context, true, false);
    }

    @Override
    protected Bitmap decodeImage(Object data) {
        // A new provider is built and scanned from the start on every decode.
        for (NumberedLabel smiley : new SmileyProvider().getSmileys()) {
            if (smiley.getLabel().equals(data)) {
                return BitmapFactory.decodeResource(resources, smiley.getCount());
            }
        }
        return null;
    }
}
