package com.zalrebex.zangi.items

/**
 * One choice of a sound dialog: its title and whether it is the current setting.
 */
class SoundTypeItem(val name: String, val isSelected: Boolean)
