/*
 * Wraps a sticker bucket, which may be null, in a read-only property.
 */
package com.zalrebex.zangi.bottomPanel

import com.zalrebex.zangi.core.model.sticker.StickerBucket

class StickerBucketHolder(val bucket: StickerBucket?, loadInFullScreen: Boolean)
