package com.zalrebex.zangi.screens.sms.smile.base

import com.zalrebex.zangi.screens.sms.smile.model.SmileType

/**
 * One page of the sticker panel.
 */
interface SmileListItem {
    val type: SmileType
}
