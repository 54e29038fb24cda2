/*
 * Row kinds of the how-to list; HowToUseAdapter uses each constant's ordinal as its RecyclerView
 * view type.
 */
package com.zalrebex.zangi.screens.settings.more.settings

enum class HowToItemType {
    IMAGE_TYPE,
    TEXT_TYPE
}
