package com.zalrebex.zangi.core.utils

/**
 * returns bytes size as KB
 */
fun Double.bytesToKilobytes(): Double = this / 1024
