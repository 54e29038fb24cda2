/*
 * Stand-in for the device's image decoder on files, test scope only. Robolectric's default
 * (legacy) graphics decode a file's real pixels but leave the picture's type (outMimeType) unset,
 * which the app reads before it takes a photo (FileUtils.isImageFile); its native graphics have no
 * library for Linux on Arm. This decodes the file as the stream that it is, as the device does,
 * so that the type comes from the file's own header. Its RegionDecoder decodes a region's real
 * pixels, where Robolectric's gives a blank bitmap of the region's size (the crop screen cuts a
 * photo so). A test class that works photos names both in @Config(shadows = ...).
 */
package com.zalrebex.zangi.host.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@Implements(BitmapFactory.class)
public class ShadowDeviceBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(pathName))) {
            return decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    @Implements(BitmapRegionDecoder.class)
    public static class RegionDecoder {
        private Bitmap whole;

        @Implementation
        protected static BitmapRegionDecoder newInstance(InputStream is, boolean isShareable) {
            BitmapRegionDecoder decoder = ReflectionHelpers.callConstructor(BitmapRegionDecoder.class,
                    ReflectionHelpers.ClassParameter.from(long.class, 0L));
            ((RegionDecoder) Shadow.extract(decoder)).whole = BitmapFactory.decodeStream(is);
            return decoder;
        }

        @Implementation
        protected int getWidth() {
            return whole.getWidth();
        }

        @Implementation
        protected int getHeight() {
            return whole.getHeight();
        }

        @Implementation
        protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
            Bitmap region = Bitmap.createBitmap(whole, rect.left, rect.top, rect.width(), rect.height());
            int sample = options == null ? 1 : Math.max(1, options.inSampleSize);
            return sample == 1 ? region : Bitmap.createScaledBitmap(region, rect.width() / sample, rect.height() / sample, true);
        }
    }
}
