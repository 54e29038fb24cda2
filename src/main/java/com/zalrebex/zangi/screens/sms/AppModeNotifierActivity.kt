package com.zalrebex.zangi.screens.sms

import androidx.appcompat.app.AppCompatActivity

/**
 * Base class of the app's activities. Foreground and background changes are seen by
 * ActivityTracker through the activity lifecycle, so every screen built on this class takes part.
 */
open class AppModeNotifierActivity : AppCompatActivity()
