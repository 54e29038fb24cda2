/*
 * Stand-in for the device's image decoder on files, test scope only. Robolectric's default
 * (legacy) graphics decode a file's real pixels but leave the picture's type (outMimeType) unset,
 * which the app reads before it takes a photo (FileUtils.isImageFile); its native graphics have no
 * library for Linux on Arm. This decodes the file as the stream that it is, as the device does,
 * so that the type comes from the file's own header. A test class that works photos names it in
 * @Config(shadows = ...).
 */
package com.zalrebex.zangi.host.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
}
