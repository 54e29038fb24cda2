/*
 * Holds one social link's url, id and privacy flag, with id starting at -1.
 */
package com.zalrebex.zangi.core.model.http

class SocialLink {
    var url: String? = ""
    var isPrivate: Boolean? = false
    var id: Int? = -1
}
