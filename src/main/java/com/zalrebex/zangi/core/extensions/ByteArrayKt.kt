package com.zalrebex.zangi.core.extensions

import com.zalrebex.zangi.core.filemanager.IntPair

fun ByteArray.count() = this.size

val ByteArray.string: String
    get() {
        // Always decodes as UTF-8, whatever the platform default charset is.
        return this.toString(Charsets.UTF_8)
    }

/**
 * Copies from range.first up to range.second, exclusive; indices outside the array throw.
 */
fun ByteArray.subdata(range: IntPair): ByteArray {
    return this.copyOfRange(range.first, range.second)
}
