/*
 * Enumerates three gender values: man, woman and neutral.
 */
package com.zalrebex.zangi.socios.components

enum class Gender {
    MAN, WOMAN, NEUTRAL
}
