/*
 * Enumerates five item view type constants, from the card item to the calls item.
 */
package com.zalrebex.zangi.socios.components

enum class ZItemViewType {
    TYPE_OF_ZCARD_ITEM_VIEW,
    TYPE_OF_ZIMAGE_ITEM_VIEW,
    TYPE_OF_ZLABEL,
    TYPE_OF_ZOTHER_VIEW,
    TYPE_OF_ZCALLS_ITEM_VIEW;
}
