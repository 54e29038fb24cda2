/*
 * Declares one shared log tag, which Java callers reach through the class named BottomSheetTag.
 */
@file:JvmName("BottomSheetTag")

package com.zalrebex.zangi.bottomPanel

val tag: String = "BottomSheet"
