/*
 * Reads a user record out of a string-keyed map once, at construction. Each field is taken with a
 * safe cast, so a missing or wrongly typed value becomes null, or false for registered, instead of
 * throwing.
 */
package com.zalrebex.zangi.core.utils

class UserInfo(dict: HashMap<String, Any>) {
    @get:JvmName("username")
    val username: String?
    @get:JvmName("email")
    val email: String?
    @get:JvmName("nickname")
    val nickname: String?
    private val registered: Boolean
    @get:JvmName("profileInfo")
    val profileInfo: UserInfoParser?

    init {
        username = dict["username"] as? String
        email = dict["email"] as? String
        nickname = dict["nickname"] as? String
        registered = dict["registered"] as? Boolean ?: false
        // A nested map under profileInfo is wrapped in UserInfoParser; any other value leaves
        // profileInfo null.
        profileInfo = (dict["profileInfo"] as? HashMap<String, Any?>)?.let { UserInfoParser(it) }
    }

    fun getEmail(): String? {
        return email
    }

    fun getUsername(): String? {
        return username
    }

    fun getNickname(): String? {
        return nickname
    }

    fun getProfileInfo(): UserInfoParser? {
        return profileInfo
    }

    fun isRegistered(): Boolean {
        return registered
    }

    @get:JvmName("registeredFlag") val isRegistered: Boolean get() = registered
}
