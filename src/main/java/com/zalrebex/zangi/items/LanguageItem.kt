package com.zalrebex.zangi.items

/**
 * A selectable app language, by its language code (e.g. "en").
 */
class LanguageItem(val code: String)
