package com.zalrebex.zangi.mediabrowser;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages of the media browser fade as they slide out and shrink a little, so the next one appears
 * to come from behind.
 */
public class GalleryPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.9f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1f || position >= 1f) {
            page.setAlpha(0f);
            return;
        }
        float offset = Math.abs(position);
        page.setAlpha(1f - offset);
        float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - offset);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
