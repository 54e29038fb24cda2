package com.zalrebex.zangi.core.utils

import com.zalrebex.zangi.core.enums.ListItemType

/**
 * An item of the mixed lists (contacts, conversations, gallery photos, videos and albums); its
 * type decides the row it is shown in.
 */
interface GalleryObject {

    val type: ListItemType
}
