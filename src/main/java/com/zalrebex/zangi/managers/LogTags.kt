package com.zalrebex.zangi.managers

/**
 * Top-level tag; inside AccountManager its private TAG shadows this one.
 */
val TAG: String = "PrepareManager"
