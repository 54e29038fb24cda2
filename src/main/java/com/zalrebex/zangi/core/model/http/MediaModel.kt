/*
 * Describes one media entry, with numeric fields starting at -1 and strings starting empty rather
 * than null.
 */
package com.zalrebex.zangi.core.model.http

class MediaModel {
    var userId: Int? = -1
    var name: String? = ""
    var caption: String? = ""
    var location: String? = ""
    var type: Int? = -1
    var createdAt: Long? = -1
    var media: Boolean = false
}
