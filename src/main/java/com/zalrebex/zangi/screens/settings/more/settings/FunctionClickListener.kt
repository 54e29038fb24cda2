/*
 * Wraps a Kotlin lambda as a View.OnClickListener and hands each clicked view straight to that
 * callback.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.view.View

private class FunctionClickListener(private val callback: (View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        callback.invoke(view)
    }
}
