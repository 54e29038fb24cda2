/*
 * Bundles a card's name, image resource and view type, each with a default value.
 */
package com.zalrebex.zangi.socios.screens

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.socios.components.ZItemViewType

class HomeCardItem(
    val name: String = "",
    val imageRes: Int = R.drawable.default_contact_avatar,
    val type: ZItemViewType = ZItemViewType.TYPE_OF_ZIMAGE_ITEM_VIEW
) {
}
