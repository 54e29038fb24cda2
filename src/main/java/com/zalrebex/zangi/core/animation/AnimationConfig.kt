package com.zalrebex.zangi.core.animation

/**
 * How a GIF is played: whether it starts by itself and whether it loops.
 */
class AnimationConfig(val autoPlay: Boolean, val loop: Boolean) {

    companion object {
        /**
         * Plays by itself and loops.
         */
        fun createDefault(): AnimationConfig = AnimationConfig(autoPlay = true, loop = true)

        fun getDefault(): AnimationConfig = createDefault()
    }
}
