package com.zalrebex.zangi.screens.sms.groupchat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.recent.RecentItem3
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.utils.LetterTileDrawer
import com.zalrebex.zangi.utils.UiHelper
import com.google.android.material.appbar.AppBarLayout
import java.io.File
import java.lang.ref.WeakReference
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref

class GroupInfoFragmentView : BaseZangiFragment(), RoomModel {
    private var groupId: Long = 0
    private var group: ZangiGroup? = null

    private lateinit var contactImage: ImageView

    private lateinit var nestedScrollView: NestedScrollView

    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View

    private lateinit var nameStatusLayout: LinearLayout
    private val avatarInitialX: Int
    private val avatarEndX: Int
    private val expandedHeight: Int
    private val nameStatusBottomMargin: Float

    private lateinit var notificationLayout: LinearLayout
    private lateinit var notificationPreviewLayout: LinearLayout

    private val maxImageSize: Int

    private var digitsPattern: Pattern

    private val avatarMinSize: Float
    private val avatarMaxSize: Float
    private val className = GroupInfoFragmentView::class.java.canonicalName
    private var avatarStartX: Float? = null

    // Moves and scales the avatar, name and status views while the app bar collapses.
    private fun getAppBarOffsetListener(): AppBarLayout.OnOffsetChangedListener {
        return object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
                var xxDelta = avatarInitialX.toFloat()
                var maxAlpha = 1f
                var yyDelta = 0f
                val alphaSize: Float
                val yCollapsDelta: Float
                // Below collapseStartHeight the bar is collapsing; maxAlpha runs from 1 there down
                // to 0 at titleStartOffset. With 200 and 50, an offset sum of 125 gives 0.5.
                if ((i + rowTextSize) < this@GroupInfoFragmentView.collapseStartHeight) {
                    maxAlpha = ((i + rowTextSize).toFloat() - titleStartOffset) / (collapseStartHeight - titleStartOffset)
                    // Name scale goes from avatarMinSize/avatarMaxSize when collapsed up to 1 when
                    // expanded. With 40 and 80 at maxAlpha 0.5, that is (40 + 20) / 80 = 0.75.
                    alphaSize = (avatarMinSize + (avatarMaxSize - avatarMinSize) * maxAlpha) / avatarMaxSize
                    val avatarXDiff = avatarBottomDelta * (1 - avatarMinSize / avatarMaxSize)
                    val avatarYDiff = avatarTopDelta * (1 - avatarMinSize / avatarMaxSize)
                    yyDelta = (avatarYDiff - avatarYDiff * maxAlpha) / 2f + titleAlphaShift
                    val collapseFraction = 1f - maxAlpha
                    yCollapsDelta = (expandedHeight - nameStatusBottomMargin) * collapseFraction
                    if (isAvatarExpanded()) {
                        setPreviewScale(nameTopDelta + (avatarXDiff - avatarXDiff * maxAlpha) / 2f)
                    } else {
                        setPreviewScale(nameTopDelta - (avatarXDiff - avatarXDiff * maxAlpha) / 2f)
                    }
                    // The horizontal shift runs opposite ways depending on whether the avatar is
                    // expanded.
                    if (isAvatarExpanded()) {
                        xxDelta = avatarInitialX - (avatarEndX - avatarInitialX) * collapseFraction
                    } else {
                        xxDelta = avatarInitialX + (avatarEndX - avatarInitialX) * collapseFraction
                    }
                } else {
                    if (avatarStartX != null) {
                        setPreviewScale(nameTopDelta)
                    }
                    alphaSize = 1f
                    yCollapsDelta = 0f
                }

                // The name's x is pinned only once avatarStartX is known; until then it is left
                // where it is.
                if (avatarStartX != null) {
                    groupName.x = avatarStartX as Float
                }
                // With no status text, the name drops by half the collapse shift to take the empty
                // status line's place.
                groupName.y = yyDelta + (if (status.text.isNullOrEmpty()) (yCollapsDelta.toInt() / 2) else (0 / 2))

                contactImage.alpha = maxAlpha
                collapsingToolbarTopBackground.alpha = maxAlpha
                collapsingToolbarBottomBackground.alpha = maxAlpha

                nameStatusLayout.x = xxDelta
                nameStatusLayout.y = nameStatusTopMargin + yCollapsDelta

                groupName.scaleX = alphaSize
                groupName.scaleY = alphaSize
            }
        }
    }

    /**
     * Returns the child at index 1, or null when it is missing or is not a TextView.
     */
    private fun findLayoutTextView(layout: LinearLayout): TextView? {
        val child = layout.getChildAt(1)
        if (child != null && child is TextView) {
            val textView = child as TextView
            return textView
        }
        return null
    }

    /**
     * Returns (true, decoded file) or (false, letter tile). It returns null when neither is
     * possible or an exception is logged.
     */
    private fun loadGroupAvatar(uid: String): Pair<Boolean, Bitmap>? {
        try {
            val avatarFilePath = StoragePaths.getGroupChatDir() + uid + "/" + "avatar.png"
            val conversation = NotificationHelper.getInstance().getMessagingService().getConversation(uid)

            var group: ZangiGroup? = null
            if (conversation != null) {
                group = conversation.getZangiGroup()
            }
            if (File(avatarFilePath).exists()) {
                // If the file exists but cannot be decoded, this falls back to the letter tile.
                val avatar = BitmapFactory.decodeFile(avatarFilePath, BitmapFactory.Options())
                if (avatar != null) {
                    return Pair<Boolean, Bitmap>(true, avatar)
                } else {
                    if (group != null && !StringUtils.isEmpty(group.filedName)) {
                        val b = createLetterAvatar(group.filedName, conversation!!.getConversationFildId())
                        return Pair<Boolean, Bitmap>(false, b)
                    }
                }
            } else {
                if (group != null && !StringUtils.isEmpty(group.filedName)) {
                    val b = createLetterAvatar(group.filedName, conversation!!.getConversationFildId())
                    return Pair<Boolean, Bitmap>(false, b)
                } else {
                    // The server fetch runs only when there is no file and no group name. It
                    // finishes on its own thread, so this call still returns null.
                    loadAvatarFromServer(uid)
                }
            }
        } catch (e: Exception) {
            Logger.error(className, e.message)
        }
        return null
    }

    private fun openGroupContact(fromPhone: String?, name: String, number: String) {
        // Ignore repeated taps within one second
        if (System.currentTimeMillis() - groupId < 1000) {
            return
        }

        // groupId holds the time of the last accepted tap, which the check above compares against.
        groupId = System.currentTimeMillis()

        val normalizedPhone = AppUtils.toPhoneWithPlus(fromPhone)

        var selectedItem: RecentItem3? = null

        val selectedContact = ContactChangeNotifier.ContactLookup.findContact(fromPhone, name)
        val currentRecents = getAccountManager().getRecentList(false)
        // Takes the first recent whose E.164 number matches. Its name is replaced only by a
        // non-empty one.
        for (item in currentRecents) {
            if (item.getE164Number() != normalizedPhone) continue
            item.setE164Number(normalizedPhone)
            if (!TextUtils.isEmpty(name)) {
                item.setName(name)
            }
            selectedItem = item
            break
        }

        // With no matching recent, a new item dated now is built, so the contact screen always has
        // a current recent.
        if (selectedItem == null) {
            selectedItem = RecentItem3()
            selectedItem.setName(name)
            selectedItem.setE164Number(normalizedPhone)
            selectedItem.setNumber(number)
            selectedItem.setDate(System.currentTimeMillis())
        }

        ContactsManagerHelper.setCurrentContact(selectedContact)
        ContactsManagerHelper.setCurrentRecent(selectedItem)

        AbstractZangiActivity.startContactInfoACtivity(getActivity(), false)
    }

    private fun createLetterAvatar(name: String, hash: Long): Bitmap {
        val letterTileDrawer = LetterTileDrawer(context, true)
        var initials = " "

        val bitmap: Bitmap
        if (!TextUtils.isEmpty(name)) {
            // A first character matching digitsPattern that is not a letter yields blank initials.
            // Otherwise the first word's first character is used, plus the second word's when that
            // is a letter. For example, "Team Alpha" gives "TA" and "Team 42" gives "T".
            if (!digitsPattern.matcher(name[0].toString() + "").matches() || name[0].isLetter()) {
                initials = name.split(" ").toTypedArray()[0][0].toString()
                val split = name.split(" ").toTypedArray()
                if (split.size > 1 && split[1] != "") {
                    if (split[1][0].isLetter()) {
                        initials = initials + name.split(" ").toTypedArray()[1][0].toString()
                    }
                }
            }
            bitmap = letterTileDrawer.createLetterTile(initials, hash, columnCount)
        } else {
            bitmap = letterTileDrawer.createLetterTile(" ", hash, columnCount)
        }

        return UiHelper.toCircleBitmapNoScale(bitmap)
    }

    private fun loadAvatarFromServer(uid: String) {
        // The holder starts empty; AvatarLoadTask receives it along with the uid.
        val resultBitmap = Ref.ObjectRef<Bitmap?>()
        resultBitmap.element = null

        val runnable = AvatarLoadTask(this@GroupInfoFragmentView, uid, resultBitmap)

        val th = Thread(runnable)
        th.start()
    }

    /**
     * An original photo is cropped to fill, with the toolbar backgrounds shown. A letter tile is
     * centred and they are hidden. A null bitmap changes nothing.
     */
    private fun setAvatarBitmap(isOriginal: Boolean, result: Bitmap?) {
        if (result != null) {
            if (isOriginal) {
                contactImage.scaleType = ImageView.ScaleType.CENTER_CROP

                collapsingToolbarTopBackground.visibility = View.VISIBLE
                collapsingToolbarBottomBackground.visibility = View.VISIBLE
            } else {
                contactImage.scaleType = ImageView.ScaleType.CENTER

                collapsingToolbarTopBackground.visibility = View.GONE
                collapsingToolbarBottomBackground.visibility = View.GONE
            }
            contactImage.setImageBitmap(result)
        }
    }

    companion object {
        private var instanceRef: WeakReference<GroupInfoFragmentView>? = null
    }
}
