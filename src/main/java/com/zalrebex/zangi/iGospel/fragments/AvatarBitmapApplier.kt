/*
 * On the main thread, applies the loader's bitmap only if one was loaded.
 */
package com.zalrebex.zangi.iGospel.fragments

internal class AvatarBitmapApplier(
    private val loader: AvatarFileLoader
) : Runnable {
    override fun run() {
        loader.ref.element?.let {
            applyAvatarResult(loader.view, true, it)
        }
    }
}
