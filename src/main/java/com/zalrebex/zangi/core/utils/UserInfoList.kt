/*
 * Wraps each map in the given list as a UserInfo, in order; a null list gives an empty users list.
 */
package com.zalrebex.zangi.core.utils

class UserInfoList(userList: List<HashMap<String, Any>>?) {
    @get:JvmName("users")
    var users = ArrayList<UserInfo>()

    init {
        userList?.let {
            for (user in it) {
                users.add(UserInfo(user))
            }
        }
    }

    fun getUsers(): ArrayList<UserInfo> {
        return users
    }
}
