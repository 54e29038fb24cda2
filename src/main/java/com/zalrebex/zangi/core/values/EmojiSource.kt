package com.zalrebex.zangi.core.values

/**
 * The emoji the app knows: each as a pair of its text (first) and its name, the code point in hex
 * (second).
 */
class EmojiSource {

    fun getEmojiPairs(): ArrayList<StringPair> {
        val pairs = ArrayList<StringPair>()
        for (range in RANGES) {
            for (codePoint in range) {
                if (!Character.isDefined(codePoint)) continue
                val pair = StringPair()
                pair.firstValue = String(Character.toChars(codePoint))
                pair.secondValue = Integer.toHexString(codePoint)
                pairs.add(pair)
            }
        }
        return pairs
    }

    companion object {
        /**
         * Unicode blocks of pictographic emoji.
         */
        val RANGES: List<IntRange> = listOf(
            0x1F300..0x1F5FF,
            0x1F600..0x1F64F,
            0x1F680..0x1F6FF,
            0x1F900..0x1F9FF,
            0x2600..0x26FF,
            0x2700..0x27BF
        )

        fun isEmoji(codePoint: Int): Boolean = RANGES.any { codePoint in it }
    }
}
