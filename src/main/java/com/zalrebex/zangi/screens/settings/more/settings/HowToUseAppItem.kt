/*
 * A bare FrameLayout subclass, built from a context, with no added views or behavior.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.widget.FrameLayout

class HowToUseAppItem(context: Context) : FrameLayout(context)
