/*
 * Shares a chat message through the system chooser, choosing the payload by message type. Contacts
 * become a vCard file sent through FileProvider. Text and location messages become plain text, and
 * a location appends a map URL built from msgInfo. Any other type shares the message's file, and a
 * null message or a file that cannot be found shares nothing.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.managers.VCardManager
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.google.gson.Gson
import java.io.File

object MessageShareHelper {
    private var vCardFile: File? = null

    fun buildLocationUrl(message: ZangiMessage?): String {
        if (message == null) {
            return ""
        }
        // msgInfo is read as "lat*lon", so "40.1*44.5" gives lat "40.1" and lon "44.5". Without a
        // "*", indexOf returns -1 and substring(0, -1) throws. A null msgInfo throws from the !!.
        val msgInfo = message.msgInfo!!
        val lat = msgInfo.substring(0, msgInfo.indexOf("*"))
        val lon = msgInfo.substring(msgInfo.indexOf("*")+1)
        return "http://maps.apple.com/maps?q=$lat,$lon"
    }

    fun shareMessage(message: ZangiMessage?, context:Context) {
        if (message == null) {
            return
        }

        if (message.getMessageType() == MessageType.contact) {
            // The file is kept in the object field and replaced by each contact share. If
            // makeVCardFromMessage returns null, the !! below throws.
            vCardFile = VCardManager.makeVCardFromMessage(message)
            val free = Intent(Intent.ACTION_SEND)
            // Only the text branch adds FLAG_ACTIVITY_NEW_TASK. The contact and file branches
            // start the chooser without it, so the context passed to them should be an Activity.
            free.type = "text/x-vcard"

            free.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(context, "com.zalrebex.elloapp.provider", vCardFile!!))
            if (free.action != null) {
                val chooser = Intent.createChooser(free, context.resources.getString(R.string.share_media))
                context.startActivity(chooser)
            }
        }
        else if (message.getMessageType() == MessageType.text || message.getMessageType() == MessageType.location) {
            val free = Intent(Intent.ACTION_SEND)
            free.type = "text/plain"

            if (message.getMessageType() == MessageType.location) {
                val location = buildLocationUrl(message)
                free.putExtra(Intent.EXTRA_TEXT, message.msg + " " + location)
            } else {
                free.putExtra(Intent.EXTRA_TEXT, message.msg)
            }

            if (free.action != null) {
                free.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val chooser = Intent.createChooser(free, context.resources.getString(R.string.share_media))
                context.startActivity(chooser)
            }
        }
        else {
            // The file branch first tries filePath. If that file is missing, it rebuilds the path
            // from the JSON in msgInfo. Any parse or lookup error leaves shouldShare false, and
            // the method returns silently.
            var file: File = File(message.filePath)
            var shouldShare = false
            if(file.exists()) {
                shouldShare = true
            }
            else {
                if(!message.msgInfo!!.isEmpty()) {
                    try{
                        val info = Gson().fromJson(message.msgInfo, ZangiFileInfo::class.java)
                        // For example, fileName "doc" and fileType "pdf" give zangiDirCopy +
                        // "/Zangi Files/doc.pdf". With an empty fileType no extension is added.
                        var fileName = StoragePaths.instance.zangiDirCopy + "/Zangi Files/" + info.fileName

                        if(info.fileType!!.isNotEmpty())
                            fileName += "." + info.fileType

                        file = File(fileName)
                        try {
                            shouldShare = file.exists()
                        }
                        catch(ignore: Exception){}
                    }
                    catch (ignore: Exception) {}
                }
            }

            if(!shouldShare) {
                return
            }

            val free = Intent(Intent.ACTION_SEND)

            if (message.getMessageType() == MessageType.image) {
                val mime = if(message.isGif) {
                    free.putExtra("id", message.extra)
                    "image/gif/*"
                } else
                    "image/*"

                free.type = mime
            } else if (message.getMessageType() == MessageType.video) {
                free.type = "video/*"
            } else if (message.getMessageType() == MessageType.voice) {
                free.type = "audio/*"
            } else {
                free.type = "*/*"
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    free.putExtra(
                            Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(
                                    context,
                                    "com.zalrebex.elloapp.provider",
                                    file
                            )
                    )
                    // Assigning flags replaces any earlier flags, so only the read grant is set.
                    free.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                } catch (e: Exception) {
                    free.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                }
            } else {
                free.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
            }

            if (free.action != null) {
                val chooser = Intent.createChooser(free, context.resources.getString(R.string.share_media))
                context.startActivity(chooser)
            }
        }
    }
}
