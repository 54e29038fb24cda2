package com.zalrebex.zangi.screens.photo

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.soundcloud.android.crop.CropImageActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.media.DeviceMediaStore
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Test helper: a photo on the device, the photo-options dialog, the gallery's pick and the crop screen, worked as a user does. */
object PhotoSteps {
    /** A real JPEG, 120×80, all of [color], at [file]. */
    fun photo(file: File, color: Int): File {
        file.parentFile!!.mkdirs()
        file.outputStream().use { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /** The colour in the middle of the picture held in [data], each channel rounded to none or full (JPEG shifts them a little). */
    fun middleColor(data: ByteArray): Int = middleColor(BitmapFactory.decodeByteArray(data, 0, data.size))

    fun middleColor(picture: Bitmap): Int = picture.getPixel(picture.width / 2, picture.height / 2).let {
        Color.rgb(if (Color.red(it) > 127) 255 else 0, if (Color.green(it) > 127) 255 else 0, if (Color.blue(it) > 127) 255 else 0)
    }

    /** Taps item [index] of the list dialog showing (the photo options: 0 take a photo, 1 choose one). */
    fun chooseInDialog(index: Int) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        SignedInApp.settle()
    }

    /** Puts [photo] in the device's media store, then picks it in the gallery that [opener] started; the gallery's answer goes back to [opener]. */
    fun pickInGallery(opener: Activity, photo: File) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        DeviceMediaStore.install()
        DeviceMediaStore.addImage(photo.path, "Camera", 120, 80)
        val request = shadowOf(opener).nextStartedActivityForResult
        val gallery = SignedInApp.launch<Activity>(request.intent)
        SignedInApp.settle()
        val grid = find(gallery.window.decorView) { it is RecyclerView } as RecyclerView
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1000, 2000)
        grid.getChildAt(0).performClick()
        shadowOf(opener).receiveResult(request.intent, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)
        SignedInApp.settle()
    }

    /** The crop screen that [opener] started: Done on its square, and its answer back to [opener]. */
    fun crop(opener: Activity) {
        val request = shadowOf(opener).nextStartedActivityForResult
        val crop = SignedInApp.launch<CropImageActivity>(request.intent)
        SignedInApp.settle()
        crop.findViewById<View>(com.soundcloud.android.crop.R.id.btn_done).performClick()
        SignedInApp.settleUntil { crop.isFinishing }
        shadowOf(opener).receiveResult(request.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        SignedInApp.settle()
    }
}
