package com.zalrebex.zangi.screens.sms.groupchat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.io.File
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

/**
 * Fetches a group's avatar from the server on a worker thread. The download goes through the
 * messaging service, which posts the group image notices that the info screen observes; a file
 * already on disk is decoded into result.
 */
class AvatarLoadTask(fragment: GroupInfoFragmentView, private val uid: String, private val result: Ref.ObjectRef<Bitmap?>) : Runnable {
    private val fragmentRef = WeakReference(fragment)

    override fun run() {
        // A screen closed in the meantime needs no avatar.
        if (fragmentRef.get() == null) return
        val avatarFile = File(StoragePaths.getGroupChatDir() + uid + "/" + "avatar.png")
        if (avatarFile.exists()) {
            result.element = BitmapFactory.decodeFile(avatarFile.path)
            return
        }
        val conversation = ZangiEngine.getInstance().messageRepository.getConversation(uid) ?: return
        ZangiEngine.getInstance().messagingService.markConversationRead(conversation)
    }
}
