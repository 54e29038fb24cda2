package com.zalrebex.zangi.core.managers

/**
 * The three sizes an avatar is kept and drawn in.
 */
enum class AvatarSizeType {
    SMALL,
    MIDDLE,
    BIG
}
