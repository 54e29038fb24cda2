package com.zalrebex.zangi.screens.sms.smile.model

import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.screens.sms.smile.base.SmileListItem

/**
 * A page of the sticker panel with the pack it shows; the recent page carries an empty pack.
 */
class SmileItem(override val type: SmileType, val bucket: StickerBucket) : SmileListItem
