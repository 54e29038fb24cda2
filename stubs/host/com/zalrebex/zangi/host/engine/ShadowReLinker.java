/*
 * Stand-in for the native engine libzangicore, test scope only: the Robolectric shadow of
 * ReLinker's library load. The engine's natives come from ShadowZangiWrapper and EngineStandIn, so
 * loading "zangicore" finds nothing to load and succeeds; any other library is still an error.
 */
package com.zalrebex.zangi.host.engine;

import android.content.Context;

import com.getkeepsafe.relinker.ReLinker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReLinker.class, isInAndroidSdk = false)
public class ShadowReLinker {

    @Implementation
    protected static void loadLibrary(Context context, String library) {
        if (!"zangicore".equals(library)) {
            throw new UnsatisfiedLinkError("no native library " + library + " on this machine");
        }
    }
}
