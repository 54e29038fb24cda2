package com.zalrebex.zangi.screens.sms.groupchat

import android.content.BroadcastReceiver
import android.os.Build
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.BaseZangiFragment.ScreenType
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UiUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.lang.ref.WeakReference
import java.util.regex.Pattern

// Fragment that shows the group info screen.
class GroupInfoFragmentView :  BaseZangiFragment(), RoomModel {
    private lateinit var groupName: SimpleTextView
    private lateinit var membersSizeTextView: SimpleTextView
    var groupId: Long = 0
    private var members: MutableList<ChatMember>? = null
    private var group: ZangiGroup? = null

    private var maxMembers: Int? = null
    private val editMenuId = 92
    private val leaveMenuId = 93
    private val extraMenuId = 94
    private val deleteMenuId = 95
    private val searchMenuId = 96
    private val contactNumbers = ArrayList<ContactNumber>()
    private var animationStarted = false
    private var avatarStartX: Float? = null
    private var editMenuItem: MenuItem? = null
    private var editMenuItem2: MenuItem? = null

    private var activity: AppCompatActivity? =null

    private var addMemberMenuItem: MenuItem? = null

    private var nestedScrollView: NestedScrollView? = null

    private var parentLayout: RelativeLayout? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var appBarLayout: AppBarLayout? = null
    private lateinit var nameStatusLayout: LinearLayout
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var collapsingParams: CollapsingToolbarLayout.LayoutParams? = null
    private var contactImage: ImageView? = null
    private var collapsingToolbarTopBackground: View? = null
    private var collapsingToolbarBottomBackground: View? = null

    private val className = GroupInfoFragmentView::class.java.canonicalName
    private var sharedMediaLayout: LinearLayout?=null
    private var notificationLayout: LinearLayout? = null
    private var notificationPreviewLayout: LinearLayout? = null
    private var chatBackgroundLayout: LinearLayout? = null
    private var groupSettingsLayout: LinearLayout? = null
    private var addMembersLayout: LinearLayout? = null
    private var addMembersLayout2: LinearLayout?= null
    private var footerLayout: LinearLayout?= null
    private var notificationDivider: View? = null
    private var chatBackgroundDivider: View? = null
    private var notificationPreviewDivider: View? = null
    private var groupSettingsDivider: View? = null

    private var buttonLayout: LinearLayout? = null
    private var middleDivider: View? = null

    private var groupChatReceiver: BroadcastReceiver? = null
    private var messageButton: Button? = null
    private var callButton: Button? = null
    private var addMemberButton: Button? = null
    private var toolbar: Toolbar? = null
    private val avatarSize = 91
    private var actionsHidden = false
    private var digitsPattern: Pattern = Pattern.compile("[^0-9]*")

    private val isRTL: Boolean by lazy {
        // layoutDirection only exists from API 17, so older devices skip the read and count as
        // left-to-right.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    // The contact image is square, as high as the screen is wide.
    private val CONTACT_IMAGE_HEIGHT: Int by lazy {
        val carr = DisplayMetrics()
        // Lazy, so this runs on first use and needs the fragment attached to an activity, or the
        // !! throws. On a 1080 px wide screen the image is 1080 px high.
        getActivity()!!.windowManager.defaultDisplay.getMetrics(carr)
        carr.widthPixels
    }

    private val COLLAPSING_TOOLAR_OFFSET_END: Int by lazy {
        // Reading animationStyle here works even though it is declared further down. It is a plain
        // property set during construction, and this lazy block only runs later. At density 3:
        // 1080 - 681 = 399.
        CONTACT_IMAGE_HEIGHT - animationStyle
    }


    /**
     * From API 21 the status bar height is subtracted too, matching TOOLBAR_HEIGHT_FULL_SIZE.
     * Example: 1080 - 168 - 72 = 840.
     */
    private val COLLAPSING_TOOLAR_OFFSET_START: Int by lazy {
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT - STATUS_BAR_HEIGHT else CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT).toInt()
    }

    /**
     * This and the groupName/nameStatusLayout/membersSizeTextView values below are cached on first
     * read. If they are first read before layout, the zero size and position stay for good.
     */
    private val TEXT_VIEW_HEIGHT: Float by lazy {
        groupName.height.toFloat()
    }

    private val TEXT_VIEW_WIDTH: Float by lazy {
        groupName.width.toFloat()
    }

    private val TEXT_VIEW_X: Float by lazy {
        groupName.x
    }

    private val TEXT_VIEW_Y: Float by lazy {
        groupName.y
    }

    private val NAME_STATUS_LAYOUT_Y: Float by lazy {
        nameStatusLayout.y
    }

    private val CONTACT_STATUS_WIDTH: Int by lazy {
        membersSizeTextView.width
    }

    private val COLL_BOTTOM_LENGTH: Int by lazy {
        // A quarter of the image height less 32 dp, capped at 100 dp. At density 3: (1080 - 96) /
        // 4 = 246, which is under the 300 px cap, so the result is 246.
        if ((CONTACT_IMAGE_HEIGHT -dipToPxInt(32)) / 4 > dipToPxInt(100)) {
            dipToPxInt(100)
        } else {
            (CONTACT_IMAGE_HEIGHT -dipToPxInt(32))  / 4
        }
    }

    private val STATUS_BAR_HEIGHT: Int by lazy {
        // Looked up by name in the platform resources. An id of 0 means not found, and the height
        // then counts as 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    private val TEXT_SIZE_FUNCTIONAL_BUTTON: Float by lazy {
        resources.getDimension(R.dimen.contact_info_functional_button_text_size)
    }

    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY: Float by lazy {
        resources.getDimension(R.dimen.contact_info_functional_button_property_text_size)
    }

    private val TEXT_SIZE_CALL_BUTTON: Float by lazy {
        resources.getDimension(R.dimen.contact_info_call_button_text_size)
    }

    private val CONTACT_TILE_AVATAR_SIZE: Int by lazy {
        resources.getDimension(R.dimen.contact_info_avatar_size).toInt()
    }

    private val NUMBER_LIST_ITEM_HEIGHT: Int by lazy {
        resources.getDimension(R.dimen.contact_info_number_list_item_size).toInt()
    }

    private val TOOLBAR_HEIGHT: Float by lazy {
        UiUtils.getActionBarHeight(context).toFloat()
    }

    private val TOOLBAR_HEIGHT_FULL_SIZE: Float by lazy {
        // From API 21 the full height adds the status bar, so the collapsed bar covers both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) TOOLBAR_HEIGHT + STATUS_BAR_HEIGHT else TOOLBAR_HEIGHT
    }

    private val animationStyle: Int = dipToPxInt(227)
    private val nameStatusBottomMargin: Int = dipToPxInt(18)
    private val collapsedOffset: Float = dipToPx(9.5f)
    private val animationDuration: Long = 230
    private val animationDuration2: Long = 230
    private val avatarInitialX: Int = dipToPxInt(30)
    private val expandedHeight: Int = dipToPxInt(56)

    private val avatarMaxSize = 24f
    private val avatarMinSize = 17f

    private val membersTextSize = 13



    private val nonDigitPattern: String = "[^0-9]*"
    init {
        onPhoneNumberSelected(className)
        setCurrentScreen(ScreenType.TAB_INFO_T)
    }

    /**
     * Both number and fullNumber get the same unmodified string. Nothing here strips non-digits.
     */
    private fun createContactNumber(numberAsString: String): ContactNumber {
        val number = ContactNumber()
        number.number = numberAsString
        number.fullNumber = numberAsString
        return number
    }

    companion object {
        /**
         * Held weakly so this static slot does not keep the fragment alive after it is gone.
         */
        private var instanceRef: WeakReference<GroupInfoFragmentView>? = null
        val view: WeakReference<GroupInfoFragmentView>?
            get() = instanceRef
    }
}
