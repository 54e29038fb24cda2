package com.zalrebex.zangi.screens

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.io.File

/**
 * Shows a picture full screen: a group's or channel's avatar ("FiledUid" extra) or the user's own
 * profile picture ("com.zalrebex.elloapp.PROFILE_IMAGE_KEY" extra). Closes when there is none.
 */
class ProfileImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = imageFile()
        if (file == null || !file.exists() || file.length() == 0L) {
            finish()
            return
        }
        val image = ImageView(this)
        image.setBackgroundColor(Color.BLACK)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        image.setImageBitmap(BitmapFactory.decodeFile(file.path))
        image.setOnClickListener { finish() }
        setContentView(image)
    }

    private fun imageFile(): File? {
        intent.getStringExtra("FiledUid")?.let {
            return File(StoragePaths.groupChatDir + it + "/avatar.png")
        }
        if (intent.hasExtra("com.zalrebex.elloapp.PROFILE_IMAGE_KEY")) {
            // The user's own picture is kept in full size as image.png beside avatar.png.
            val dir = StoragePaths.getProfilesDirectory() + "temp"
            val large = File(dir, "image.png")
            return if (large.exists()) large else File(dir, "avatar.png")
        }
        return null
    }
}
