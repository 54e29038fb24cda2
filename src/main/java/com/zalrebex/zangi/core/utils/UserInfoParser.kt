package com.zalrebex.zangi.core.utils

/**
 * User info parser
 */
class UserInfoParser(userInfo: HashMap<String, Any?>?) {

    var firstName: String? = null
        private set

    var lastName: String? = null
        private set

    var avatarHash: String? = null
        private set

    var path: String? = null
        private set

    /**
     * A null map leaves nothing extracted.
     */
    init {
        if (userInfo != null) {
            firstName = extractFirstName(userInfo)
            lastName = extractLastName(userInfo)
            avatarHash = extractAvatarHash(userInfo)
            path = extractPath(userInfo)
        }
    }

    /**
     * Extract avatar hash
     *
     * @param src source hash map
     * @return extracted avatar hash
     */
    private fun extractAvatarHash(src: HashMap<String, Any?>): String? {
        var obj: Any? = null
        // Key precedence is avatarHash, then imageHash, then img. The fallback tests only for
        // null, so a non-String avatarHash gives null and does not fall through.
        obj = if (src["avatarHash"] != null) {
            src["avatarHash"]
        } else if (src["imageHash"] != null) {
            src["imageHash"]
        } else {
            src["img"]
        }

        obj = obj as? String
        obj = sanitize(obj)

        return obj
    }

    /**
     * Extract first name
     *
     * @param src source hash map
     * @return extracted first name
     */
    private fun extractFirstName(src: HashMap<String, Any?>): String? {
        var obj: Any? = src["firstName"]
        obj = obj as? String
        obj = sanitize(obj)
        return obj
    }

    /**
     * Extract last name
     *
     * @param src source hash map
     * @return extracted last name
     */
    private fun extractLastName(src: HashMap<String, Any?>): String? {
        var obj: Any? = src["lastName"]
        obj = obj as? String
        obj = sanitize(obj)
        return obj
    }

    /**
     * Extract path
     *
     * @param src source hash map
     * @return extracted path
     */
    private fun extractPath(src: HashMap<String, Any?>): String? {
        var obj: Any? = src["path"]
        obj = obj as? String
        obj = sanitize(obj)
        return obj
    }

    /**
     * Clear string
     *
     * @param value the string value
     * @return sanitized string
     */
    private fun sanitize(value: String?): String? {
        // Empty text and the literal "(null)" are treated as missing, the same as an absent key.
        if (value == null || value == "" || value == "(null)") {
            return null
        }
        return value
    }
}
