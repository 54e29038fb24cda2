/*
 * Builds the group chat info screen in code: a collapsing header with the group picture and name,
 * message, call and add-member buttons, settings rows, and one row per member. onCreateView
 * assembles the views, loads the conversation into RoomManager, registers a broadcast receiver and
 * NotificationCenter observers, and then registers with RoomManager. Those callbacks replace
 * `group`, after which refreshMembers rebuilds the member rows and updateGroupControls re-checks
 * what the user's role and kicked state allow. Header geometry lives in lazy values that are first
 * read while scrolling. onDestroyView removes the registrations.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.adapter.MuteListAdapter
import com.zalrebex.zangi.callui.CallTypeSelectListener
import com.zalrebex.zangi.core.api.BadgeManager
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.recent.GroupedRecentCall
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.mute.MuteItem
import com.zalrebex.zangi.core.mute.MuteItem.MuteType
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.ContactUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.hidden
import com.zalrebex.zangi.iGospel.fragments.MuteOptionClickListener
import com.zalrebex.zangi.isHide
import com.zalrebex.zangi.items.ChatMuteState
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.managers.PreferenceHelper
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.BaseZangiFragment.ScreenType
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.groupcall.GroupCallFragment
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.screens.utils.LetterTileDrawer
import com.zalrebex.zangi.screens.utils.NameTextView
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ChatMemberComparator
import com.zalrebex.zangi.utils.DataStorageDialog
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.utils.UiUtils
import java.io.File
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref

// Fragment that shows the group info screen.
class GroupInfoFragmentView :  BaseZangiFragment(), RoomModel {
    /**
     * Title text in the header. The offset listener animates its position and scale, and the lazy
     * TEXT_VIEW_* values snapshot its geometry.
     */
    private lateinit var groupName: SimpleTextView
    /**
     * Shows the member count followed by the members text, or the deleted-group title. Whether it
     * is empty changes how far groupName moves while the header collapses.
     */
    private lateinit var membersSizeTextView: SimpleTextView
    /**
     * openGroupContact uses this as the time in milliseconds of the last accepted tap on a member
     * row. Because it starts at 0, the first tap always passes the one-second check.
     */
    var groupId: Long = 0
    /**
     * Member list from the last refreshMembers call, sorted there. It is handed to
     * ContactsTabFragment.sharedMembers when the add-members screen opens.
     */
    private var members: MutableList<ChatMember>? = null
    /**
     * Current group model. It is replaced in onCreateView, by broadcasts, by role-change responses
     * and by the leave actions, and the visibility checks read it.
     */
    private var group: ZangiGroup? = null

    /**
     * Holds a string resource id, not a count: the default preview label that
     * getNotificationPreviewText picks from the global preview setting. The preview dialog
     * compares against that label's text, so getNotificationPreviewText must have set it first.
     */
    private var maxMembers: Int? = null
    /**
     * Options menu item ids. leaveMenuId and deleteMenuId open the leave sheet in
     * onOptionsItemSelected, while editMenuId, extraMenuId and searchMenuId open group editing
     * together with editGroupMenuId.
     */
    private val editMenuId = 92
    private val leaveMenuId = 93
    private val extraMenuId = 94
    private val deleteMenuId = 95
    private val searchMenuId = 96
    /**
     * Rebuilt by each refreshMembers call: cleared there, then filled by createMemberView with the
     * numbers matched for each member. openAddMembers hands it to
     * ZangiConversationManager.selectedNumbers.
     */
    private val contactNumbers = ArrayList<ContactNumber>()
    /**
     * Set when animateAndFinish starts and never reset, so later back presses do not start a
     * second animation.
     */
    private var animationStarted = false
    /**
     * Null until the listener first runs in the collapsing range, so the expanded branch leaves
     * groupName.x alone until then. Afterwards the expanded branch resets it to TEXT_VIEW_X.
     */
    private var avatarStartX: Float? = null
    /**
     * Holds the item with id 91 (editGroupMenuId), and editMenuItem2 holds the editMenuId item.
     * Both are reassigned in onCreateOptionsMenu and onPrepareOptionsMenu, so visibility changes
     * reach the menu currently shown.
     */
    private var editMenuItem: MenuItem? = null
    private var editMenuItem2: MenuItem? = null

    /**
     * Inside this class this field is used instead of the Fragment's activity property.
     * onCreateView assigns it from getActivity(), so any use before then sees null.
     */
    private var activity: AppCompatActivity? =null

    /**
     * Holds the leave-group item (leaveMenuId), not an add-member item. It is hidden when the user
     * is kicked.
     */
    private var addMemberMenuItem: MenuItem? = null

    private lateinit var nestedScrollView: NestedScrollView

    private var parentLayout: RelativeLayout? = null
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var nameStatusLayout: LinearLayout
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var collapsingParams: CollapsingToolbarLayout.LayoutParams? = null
    /**
     * Header picture. Its alpha follows the collapse, and its scale type depends on whether
     * setAvatarBitmap got a real image or a letter tile.
     */
    private lateinit var contactImage: ImageView
    /**
     * Gradient overlays for the top and bottom of a real picture. They are hidden for letter tiles
     * and fade together with the picture.
     */
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View

    private val className = GroupInfoFragmentView::class.java.canonicalName
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var notificationLayout: LinearLayout
    private lateinit var notificationPreviewLayout: LinearLayout
    private lateinit var chatBackgroundLayout: LinearLayout
    private lateinit var groupSettingsLayout: LinearLayout
    private var addMembersLayout: LinearLayout? = null
    /**
     * The add-members row at the top of footerLayout, recreated by every refreshMembers call. Its
     * visibility also decides whether removeMember acts.
     */
    private var addMembersLayout2: LinearLayout?= null
    /**
     * Container for the add row and the member rows, emptied and refilled by refreshMembers.
     */
    private var footerLayout: LinearLayout?= null
    private lateinit var notificationDivider: View
    private lateinit var chatBackgroundDivider: View
    private lateinit var notificationPreviewDivider: View
    private lateinit var groupSettingsDivider: View

    private var buttonLayout: LinearLayout? = null
    private var middleDivider: View? = null

    /**
     * Created in onCreateView and registered there for four group actions. onDestroyView
     * unregisters it.
     */
    private var groupChatReceiver: BroadcastReceiver? = null
    private var messageButton: Button? = null
    private var callButton: Button? = null
    /**
     * updateMemberControls sets its enabled state, and the color state list from styleButton turns
     * its text gray while it is disabled.
     */
    private var addMemberButton: Button? = null
    private var toolbar: Toolbar? = null
    private val avatarSize = 91
    /**
     * True when the last updateGroupControls call saw a group that is not ALL_ADMIN and found the
     * user to be a MEMBER. Only that branch writes it, so other paths keep the previous value.
     * onCreateOptionsMenu and updateGroupControls read it for the edit items.
     */
    private var actionsHidden = false
    /**
     * Matches strings with no digits. createLetterAvatar tests a single first character against
     * it.
     */
    private var digitsPattern: Pattern = Pattern.compile("[^0-9]*")

    /**
     * Layout direction can only be read from API 17, so older devices always count as
     * left-to-right. Being lazy, it is read once on first use, which needs resources and so an
     * attached fragment.
     */
    private val isRTL: Boolean by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    // The contact image is square, as high as the screen is wide.
    private val CONTACT_IMAGE_HEIGHT: Int by lazy {
        // The first read needs an attached activity. After that the value is kept for the
        // fragment's lifetime.
        val carr = DisplayMetrics()
        getActivity()!!.windowManager.defaultDisplay.getMetrics(carr)
        carr.widthPixels
    }

    /**
     * Visible header height at which the collapse is complete: the image height minus 227dp. With
     * a 1080px image at density 3 this is 1080 - 681 = 399.
     */
    private val COLLAPSING_TOOLAR_OFFSET_END: Int by lazy {
        CONTACT_IMAGE_HEIGHT - animationStyle
    }


    /**
     * Visible header height at which the collapse begins: the image height less the toolbar and,
     * from Lollipop on, the status bar. For example 1080 - 168 - 72 = 840.
     */
    private val COLLAPSING_TOOLAR_OFFSET_START: Int by lazy {
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT - STATUS_BAR_HEIGHT else CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT).toInt()
    }

    /**
     * These snapshot groupName's size and position on first read, which happens in the offset
     * listener's collapsing branch. Later layout changes are not picked up.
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

    /**
     * Base y of the name block. The listener sets y to this value plus the current shift on every
     * call instead of adding to it, so repeated offsets do not drift.
     */
    private val NAME_STATUS_LAYOUT_Y: Float by lazy {
        nameStatusLayout.y
    }

    private val CONTACT_STATUS_WIDTH: Int by lazy {
        membersSizeTextView.width
    }

    /**
     * A quarter of the image height less 32dp, capped at 100dp. With 1080px at density 3: (1080 -
     * 96) / 4 = 246, which is below the 300 cap, so the result is 246.
     */
    private val COLL_BOTTOM_LENGTH: Int by lazy {
        if ((CONTACT_IMAGE_HEIGHT -dipToPxInt(32)) / 4 > dipToPxInt(100)) {
            dipToPxInt(100)
        } else {
            (CONTACT_IMAGE_HEIGHT -dipToPxInt(32))  / 4
        }
    }

    /**
     * Looked up by name in the platform's dimen resources. A missing resource gives 0, which
     * removes the toolbar's top margin and the status-bar part of OFFSET_START.
     */
    private val STATUS_BAR_HEIGHT: Int by lazy {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Pixel sizes from dimen resources. The thumbSize, dividerWidth and dividerAlpha aliases below
     * reach them.
     */
    private val TEXT_SIZE_FUNCTIONAL_BUTTON: Float by lazy {
        resources.getDimension(R.dimen.contact_info_functional_button_text_size)
    }

    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY: Float by lazy {
        resources.getDimension(R.dimen.contact_info_functional_button_property_text_size)
    }

    private val TEXT_SIZE_CALL_BUTTON: Float by lazy {
        resources.getDimension(R.dimen.contact_info_call_button_text_size)
    }

    /**
     * Pixel size of the letter tile, reached through getColumnCount in createLetterAvatar.
     */
    private val CONTACT_TILE_AVATAR_SIZE: Int by lazy {
        resources.getDimension(R.dimen.contact_info_avatar_size).toInt()
    }

    private val NUMBER_LIST_ITEM_HEIGHT: Int by lazy {
        resources.getDimension(R.dimen.contact_info_number_list_item_size).toInt()
    }

    /**
     * Action bar height in pixels from the theme, used in OFFSET_START.
     */
    private val TOOLBAR_HEIGHT: Float by lazy {
        UiUtils.getActionBarHeight(context).toFloat()
    }

    private val TOOLBAR_HEIGHT_FULL_SIZE: Float by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) TOOLBAR_HEIGHT + STATUS_BAR_HEIGHT else TOOLBAR_HEIGHT
    }

    /**
     * The 227dp span subtracted from the image height in COLLAPSING_TOOLAR_OFFSET_END.
     */
    private val animationStyle: Int = dipToPxInt(227)
    private val nameStatusBottomMargin: Int = dipToPxInt(18)
    private val collapsedOffset: Float = dipToPx(9.5f)
    /**
     * 230 ms for the animator returned by onCreateAnimator. animationDuration2 has the same length
     * and is used by animateAndFinish.
     */
    private val animationDuration: Long = 230
    private val animationDuration2: Long = 230
    /**
     * Start x of the name block and its side margins in the header. The offset listener moves the
     * block toward avatarEndX as the bar collapses.
     */
    private val avatarInitialX: Int = dipToPxInt(30)
    /**
     * Together with nameStatusBottomMargin, this sets how far the name block drops while
     * collapsing: (56dp - 18dp) times the collapse fraction, so 38dp when fully collapsed.
     */
    private val expandedHeight: Int = dipToPxInt(56)

    /**
     * groupName's text size is set to 24 from avatarMaxSize. Scaling by avatarMinSize /
     * avatarMaxSize shrinks it to 17/24, about 0.71, at full collapse.
     */
    private val avatarMaxSize = 24f
    private val avatarMinSize = 17f

    private val membersTextSize = 13



    private val nonDigitPattern: String = "[^0-9]*"
    /**
     * Where the name block ends up when the bar is collapsed: the toolbar's title keyline, after
     * the navigation icon.
     */
    private val avatarEndX: Int = dipToPxInt(72)
    private var actionButton: Button? = null
    private lateinit var functionalButton: Button

    /**
     * False when group is null. openAddMembers, removeMember and updateNotificationViews read this
     * local group, while updateGroupControls and updateMemberControls read RoomManager's
     * conversation.
     */
    val isKicked: Boolean
        get() = group?.isKicked == true

    private lateinit var parentLayoutR: RelativeLayout
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams
    private lateinit var toolbarLayout: Toolbar
    private lateinit var parentLayoutV: LinearLayout
    private lateinit var sharedMediaDivider: View

    private val lazyFirst = lazy {
        dipToPxInt(3)
    }

    private val lazySecond = lazy {
        dipToPxInt(8)
    }

    /**
     * The difference of the two collapsing toolbar height dimens plus 7dp. It is read from
     * MainApplication's resources, not this fragment's, and is used only in onCreateAnimator.
     */
    private val lazyThird = lazy {
        val textHeight = MainApplication.context.resources
                .getDimensionPixelSize(R.dimen.contact_info_collapsing_toolbar_height)

        val textHeightOnlyTop = MainApplication.context.resources
                .getDimensionPixelSize(R.dimen.contact_info_collapsing_toolbar_height_only_top)

        textHeight - textHeightOnlyTop + dipToPxInt(7)
    }

    /**
     * Squares 1/7 to get 1/49, about 0.0204. Used only in onCreateAnimator.
     */
    private val lazyDistance = lazy {
        val count = 7
        var distance = 1f / count
        distance *= distance
        distance.toDouble()
    }

    /**
     * Width of each of the three functional buttons in their row.
     */
    private val maxMembersHeight = lazy {
        var dWidth: Int
        // The screen width less 100dp, split in three. For example 1080px at density 3 gives (1080
        // - 300) / 3 = 260 per button; before API 17, 6 pixels are added before dividing.
        if (Build.VERSION.SDK_INT >= 17)
        {
            dWidth = resources.displayMetrics.widthPixels - dipToPxInt(100)
        }
        else
        {
            dWidth = resources.displayMetrics.widthPixels - dipToPxInt(100) + 6
        }

        dWidth / 3
    }

    /**
     * Aliases over the lazy constants above, read through the getters at the end of the class.
     * columnCount is the tile size, rowHeight the image height, minMembersCount the status bar
     * height, and featureEnabled the RTL flag.
     */
    private val columnCount: Lazy<Int> = lazy { CONTACT_TILE_AVATAR_SIZE }
    private val thumbSize: Lazy<Float> = lazy { TEXT_SIZE_FUNCTIONAL_BUTTON }
    private val dividerWidth: Lazy<Float> = lazy { TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY }
    private val dividerAlpha: Lazy<Float> = lazy { TEXT_SIZE_CALL_BUTTON }
    private lateinit var marginStart: Lazy<Float>
    private lateinit var marginEnd: Lazy<Float>
    private lateinit var paddingTop: Lazy<Float>
    private lateinit var paddingBottom: Lazy<Float>
    private lateinit var shadowRadius: Lazy<Float>
    private lateinit var shadowOffset: Lazy<Float>
    private val featureEnabled: Lazy<Boolean> = lazy { isRTL }
    private val rowHeight: Lazy<Int> = lazy { CONTACT_IMAGE_HEIGHT }
    private lateinit var avatarSize2: Lazy<Int>
    private lateinit var iconSize: Lazy<Int>
    private lateinit var cornerRadius: Lazy<Float>
    private val minMembersCount: Lazy<Int> = lazy { STATUS_BAR_HEIGHT }
    private var cache: HashMap<*, *>? = null
    private var extraButton: Button? = null
    /**
     * Equals avatarSize, 91, which is also the id onCreateOptionsMenu gives editMenuItem. So
     * onPrepareOptionsMenu finds that item by this id, and onOptionsItemSelected routes it to
     * group editing.
     */
    private val editGroupMenuId: Int = avatarSize

    /**
     * Runs when the fragment object is constructed, before onCreateView and before any view
     * exists.
     */
    init {
        onPhoneNumberSelected(className)
        setCurrentScreen(ScreenType.TAB_INFO_T)
    }

    /**
     * Fallback for members not found in the contact database. Both number and fullNumber get the
     * raw jid number, with no normalization.
     */
    private fun createContactNumber(numberAsString: String): ContactNumber {
        val number = ContactNumber()
        number.number = numberAsString
        number.fullNumber = numberAsString
        return number
    }

    // Moves and scales the avatar, name and status views while the app bar collapses.
    private fun getAppBarOffsetListener(): AppBarLayout.OnOffsetChangedListener {
        return object : AppBarLayout.OnOffsetChangedListener {
            /**
             * verticalOffset is 0 when fully expanded and grows more negative as the bar scrolls
             * up, so verticalOffset + CONTACT_IMAGE_HEIGHT is the visible header height.
             */
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                var xxDelta = avatarInitialX.toFloat()
                var maxAlpha = 1f
                var yyDelta = 0f
                val alphaSize: Float
                val yCollapsDelta: Float
                // Below COLLAPSING_TOOLAR_OFFSET_START the bar is collapsing; maxAlpha runs from 1
                // there down to 0 at COLLAPSING_TOOLAR_OFFSET_END. With 200 and 50, an offset sum
                // of 125 gives 0.5.
                if ((verticalOffset + CONTACT_IMAGE_HEIGHT) < this@GroupInfoFragmentView.COLLAPSING_TOOLAR_OFFSET_START) {
                    maxAlpha = ((verticalOffset + CONTACT_IMAGE_HEIGHT).toFloat() - COLLAPSING_TOOLAR_OFFSET_END) / (COLLAPSING_TOOLAR_OFFSET_START - COLLAPSING_TOOLAR_OFFSET_END)
                    // Scale factor that falls from 1 to 17/24. At maxAlpha 0.5 it is (17 + 7 *
                    // 0.5) / 24, about 0.854.
                    alphaSize = (avatarMinSize + (avatarMaxSize - avatarMinSize) * maxAlpha) / avatarMaxSize
                    // Scaling pivots on the view's center by default. Shifting by half the lost
                    // width and height keeps the name's left edge fixed (the right edge in RTL)
                    // and its bottom edge fixed. Both diffs are the full-collapse loss, multiplied
                    // by 1 - maxAlpha.
                    val avatarXDiff = TEXT_VIEW_WIDTH * (1 - avatarMinSize / avatarMaxSize)
                    val avatarYDiff = TEXT_VIEW_HEIGHT * (1 - avatarMinSize / avatarMaxSize)
                    yyDelta = (avatarYDiff - avatarYDiff * maxAlpha) / 2f + TEXT_VIEW_Y
                    val collapseFraction = 1f - maxAlpha
                    // At collapse fraction 0.5 this is (56dp - 18dp) * 0.5 = 19dp of downward
                    // shift for the name block.
                    yCollapsDelta = (expandedHeight - nameStatusBottomMargin) * collapseFraction
                    if (isRTL) {
                        avatarStartX = TEXT_VIEW_X + (avatarXDiff - avatarXDiff * maxAlpha) / 2f
                    } else {
                        avatarStartX = TEXT_VIEW_X - (avatarXDiff - avatarXDiff * maxAlpha) / 2f
                    }
                    // The horizontal shift runs opposite ways in right-to-left layouts.
                    if (isRTL) {
                        xxDelta = avatarInitialX - (avatarEndX - avatarInitialX) * collapseFraction
                    } else {
                        // Left-to-right example: 30dp + (72dp - 30dp) * 0.5 = 51dp at half
                        // collapse, reaching avatarEndX at full collapse.
                        xxDelta = avatarInitialX + (avatarEndX - avatarInitialX) * collapseFraction
                    }
                } else {
                    // Expanded state: full size and opacity, no vertical shift, and the name block
                    // at avatarInitialX. yyDelta keeps its starting value of 0, so groupName's y
                    // is 0 here.
                    if (avatarStartX != null) {
                        avatarStartX = TEXT_VIEW_X
                    }
                    alphaSize = 1f
                    yCollapsDelta = 0f
                }

                if (avatarStartX != null) {
                    groupName.x = avatarStartX as Float
                }
                // The name moves down by half of yCollapsDelta only when the member line is empty,
                // for example 19dp of a 38dp shift. Otherwise nothing is added.
                groupName.y = yyDelta + (if (membersSizeTextView.text.isNullOrEmpty()) (yCollapsDelta.toInt() / 2) else (0 / 2))

                // The picture and both gradients fade together with maxAlpha.
                contactImage.alpha = maxAlpha
                collapsingToolbarTopBackground.alpha = maxAlpha
                collapsingToolbarBottomBackground.alpha = maxAlpha

                nameStatusLayout.x = xxDelta
                nameStatusLayout.y = NAME_STATUS_LAYOUT_Y + yCollapsDelta

                groupName.scaleX = alphaSize
                groupName.scaleY = alphaSize
            }
        }
    }

    /**
     * Returns child 1 of a row built by styleRowLayout with withValue, which is the value text.
     * Rows without a value have no second child, so callers' updates do nothing on the null
     * result.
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
     * Tries the group's avatar.png first, and a decoded file gives (true, bitmap). A missing or
     * undecodable file falls back to (false, letter tile) when the group has a name. With no file
     * and no name, it starts a server load and returns null. An undecodable file with no name, or
     * any exception (only logged), also returns null.
     */
    private fun loadGroupAvatar(uid: String): Pair<Boolean, Bitmap>? {
        try {
            val avatarFilePath = StoragePaths.getGroupChatDir() + uid + "/" + "avatar.png"
            val conversation = NotificationHelper.getInstance().getStorageService().getConversation(uid)

            var group: ZangiGroup? = null
            if (conversation != null) {
                group = conversation.zangiGroup
            }
            if (File(avatarFilePath).exists()) {
                val avatar = BitmapFactory.decodeFile(avatarFilePath, BitmapFactory.Options())
                if (avatar != null) {
                    return Pair<Boolean, Bitmap>(true, avatar)
                } else {
                    if (group != null && !StringUtils.isEmpty(group.filedName)) {
                        val b = createLetterAvatar(group.filedName, conversation!!.conversationFildId)
                        return Pair<Boolean, Bitmap>(false, b)
                    }
                }
            } else {
                if (group != null && !StringUtils.isEmpty(group.filedName)) {
                    val b = createLetterAvatar(group.filedName, conversation!!.conversationFildId)
                    return Pair<Boolean, Bitmap>(false, b)
                } else {
                    loadAvatarFromServer(uid)
                }
            }
        } catch (e: Exception) {
            Logger.error(className, e.message)
        }
        return null
    }

    /**
     * Shows contact info for a member. It reuses the recent-call entry whose E.164 number matches,
     * updating its name when one is given, or builds a fresh entry dated now. The found contact
     * and the entry are both handed to ContactsManagerHelper before the activity starts.
     */
    private fun openGroupContact(fromPhone: String?, name: String, number: String) {
        // Ignore repeated taps within one second
        if (System.currentTimeMillis() - groupId < 1000) {
            return
        }

        // Example: a tap at 5000 ms is stored. A tap at 5600 ms is then dropped, while one at 6100
        // ms goes through.
        groupId = System.currentTimeMillis()

        val normalizedPhone = AppUtils.toPhoneWithPlus(fromPhone)

        var selectedItem: GroupedRecentCall? = null

        val selectedContact = ContactChangeNotifier.ContactLookup.findContact(fromPhone, name)
        val currentRecents = getRecentService().getRecents(false)
        for (item in currentRecents) {
            // Matching is on the normalized number, and the setter below writes the same value
            // back.
            if (item.getE164Number() != normalizedPhone) continue
            item.setE164Number(normalizedPhone)
            if (!TextUtils.isEmpty(name)) {
                item.setName(name)
            }
            selectedItem = item
            break
        }

        if (selectedItem == null) {
            selectedItem = GroupedRecentCall()
            selectedItem.setName(name)
            selectedItem.setE164Number(normalizedPhone)
            selectedItem.setNumber(number)
            selectedItem.setDate(System.currentTimeMillis())
        }

        ContactsManagerHelper.setCurrentContact(selectedContact)
        ContactsManagerHelper.setCurrentRecent(selectedItem)

        AbstractZangiActivity.startContactInfoACtivity(getActivity(), false)
    }

    /**
     * Initials are the first characters of the first two space-separated words, and the second
     * word counts only if it starts with a letter. A first character that is neither a digit nor a
     * letter gives a blank tile. Examples: "Team Alpha" gives "TA", "Team 42" gives "T", "#news"
     * gives " ".
     */
    private fun createLetterAvatar(name: String, hash: Long): Bitmap {
        val letterTileDrawer = LetterTileDrawer(context, true)
        var initials = " "

        val bitmap: Bitmap
        if (!TextUtils.isEmpty(name)) {
            if (!digitsPattern.matcher(name[0].toString() + "").matches() || name[0].isLetter()) {
                initials = name.split(" ").toTypedArray()[0][0].toString()
                val split = name.split(" ").toTypedArray()
                if (split.size > 1 && split[1] != "") {
                    if (split[1][0].isLetter()) {
                        initials = initials + name.split(" ").toTypedArray()[1][0].toString()
                    }
                }
            }
            // The tile is drawn at getColumnCount(), the tile avatar size, and then cut to a
            // circle.
            bitmap = letterTileDrawer.createLetterTile(initials, hash, getColumnCount())
        } else {
            bitmap = letterTileDrawer.createLetterTile(" ", hash, getColumnCount())
        }

        return UiHelper.toCircleBitmapNoScale(bitmap)
    }

    /**
     * Starts AvatarLoadTask on a new thread and returns at once, so the load method that called it
     * still returns null. The ref starts null and is not read here.
     */
    private fun loadAvatarFromServer(uid: String) {
        val resultBitmap = Ref.ObjectRef<Bitmap?>()
        resultBitmap.element = null

        val runnable = AvatarLoadTask(this@GroupInfoFragmentView, uid, resultBitmap)

        val th = Thread(runnable)
        th.start()
    }

    /**
     * A real picture fills the header with CENTER_CROP and shows both gradients. A letter tile is
     * drawn unscaled in the middle on the plain background color. A null bitmap leaves the current
     * image. The method touches views, so background callers post it to the main handler.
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

    /**
     * Re-checks what the user's role allows. When the group has no member configuration, it loads
     * one from MemberConfigurationDao and stores it on both this group and RoomManager's
     * conversation, so later checks see the same value. It then sets the group settings row, the
     * add-member controls and the menu items. The rows it touches are lateinit, so it must not run
     * before onCreateView has built them.
     */
    private fun updateGroupControls() {
        if (group != null) {
            if (group!!.configuration == null) {
                val configuration = MemberConfigurationDao.getByGroupId(group!!.filedUid)
                group?.configuration = configuration
                RoomManager.getConversation()?.zangiGroup?.configuration = configuration
            }
        }
        if (group?.configuration != null && RoomManager.getConversation()?.isKicked == false) {
            if (group?.configuration?.adminState == AdminState.ALL_ADMIN) {
                groupSettingsDivider.hidden(false)
                groupSettingsLayout.hidden(false)
            } else {
                val me = RoomManager.getConversation()?.me
                actionsHidden = me?.memberType == MemberRole.MEMBER
                groupSettingsDivider.hidden(me?.memberType == MemberRole.MEMBER)
                groupSettingsLayout.hidden(me?.memberType == MemberRole.MEMBER)
            }
        } else {
            groupSettingsDivider.hidden(true)
            groupSettingsLayout.hidden(true)
        }
        updateMemberControls()
        // Menu rules: a kicked user sees none of the three items. A MEMBER sees the edit items
        // unless the configuration is missing or, outside ALL_ADMIN, both photo and name editing
        // are ONLY_ADMINS, and the leave item is left as it was. Anyone else follows actionsHidden
        // for the edit items and always sees leave.
        if (RoomManager.getConversation()?.isKicked == true) {
            editMenuItem?.isVisible = false
            editMenuItem2?.isVisible =  false
            addMemberMenuItem?.isVisible = false
        } else if (RoomManager.getConversation()?.getMemberType(
                UserAccount.username
        ) == MemberRole.MEMBER){
            // Members may edit unless both photo and name editing are restricted to admins
            var state = true
            if (group?.configuration != null){
                if(group?.configuration?.adminState != AdminState.ALL_ADMIN){
                    if (RoomManager.getConversation()?.editPhotoState == MemberConfigeState.ONLY_ADMINS && RoomManager.getConversation()?.editNameState == MemberConfigeState.ONLY_ADMINS){
                        state = false
                    }
                }
            } else {
                state = false
            }
            editMenuItem?.isVisible = state
            editMenuItem2?.isVisible =  state
        }
        else {
            if (actionsHidden){
                editMenuItem?.isVisible = false
                editMenuItem2?.isVisible =  false
            } else {
                editMenuItem?.isVisible = true
                editMenuItem2?.isVisible =  true
            }
            addMemberMenuItem?.isVisible = true
        }
    }

    /**
     * Offers on, off or the default label. On and off store a per-conversation boolean under
     * "NOTIFICATION" plus the conversation jid, and the default choice removes that key so
     * getNotificationPreviewText falls back to the global setting. Writes run on throwaway threads
     * while the row label and dismissal happen at once, so the label can change before the write
     * finishes.
     */
    private fun showNotificationPreviewDialog() {
        AlertDialogHelper.showTypedDialog(
            context,
            Any(),
            DataStorageDialog.AlertType.NOTIFICATION_PREVIEW,
            object : DataStorageDialog.DialogDelegate {
                override fun onListSelected(_strList: List<String>) {
                }

                override fun onTextSelected(text: String) {
                    val prefsRef = AtomicReference<PreferenceHelper>(PreferenceHelper())
                    if (text == context!!.getString(R.string.on)) {
                        if (RoomManager.getConversation() != null) {
                            Thread(object : Runnable {
                                override fun run() {
                                    prefsRef.get()?.putBoolean(
                                        "NOTIFICATION" + RoomManager.getConversation()
                                            ?.conversationJid, true
                                    )
                                }
                            }).start()
                            findLayoutTextView(notificationPreviewLayout)?.text =
                                resources.getString(R.string.on)
                            AlertDialogHelper.dismissCurrentDialog()
                        }
                    } else if (text == context!!.getString(R.string.off)) {
                        if (RoomManager.getConversation() != null) {
                            Thread(object : Runnable {
                                override fun run() {
                                    prefsRef.get()?.putBoolean(
                                        "NOTIFICATION" + RoomManager.getConversation()
                                            ?.conversationJid, false
                                    )
                                }
                            }).start()
                            findLayoutTextView(notificationPreviewLayout)?.text = resources.getString(R.string.off)
                            AlertDialogHelper.dismissCurrentDialog()
                        }
                    } else if (text == context!!.getString(maxMembers!!)) {
                        if (RoomManager.getConversation() != null) {
                            Thread(object : Runnable {
                                override fun run() {
                                    prefsRef.get()?.clearValue("NOTIFICATION" + RoomManager.getConversation()?.conversationJid)
                                }
                            }).start()
                            if (maxMembers != null) {
                                val textView =
                                    findLayoutTextView(notificationPreviewLayout)
                                textView?.setText((context
                                    ?: MainApplication.getContext()).getString(maxMembers!!))
                            } else {
                                val prefs = prefsRef.get()
                                val isPrev = prefs?.getBooleanOrFalse("com.zalrebex.elloapp.SHOW_PREVIEW")!!
                                maxMembers =
                                    if (isPrev) R.string.show_preview_default_on else R.string.show_preview_default_off
                                val textView =
                                    findLayoutTextView(notificationPreviewLayout)
                                textView?.setText((context
                                    ?: MainApplication.getContext()).getString(maxMembers!!))
                            }
                            AlertDialogHelper.dismissCurrentDialog()
                        }
                    }
                }

            })
    }

    /**
     * Shown when an owner tries to leave a group that has other members. Confirming hands the
     * chosen leave option (0 keeps history, 1 deletes) to SelectOwnerHelper and slides
     * SelectOwnerFragment over the main layout. Cancel only closes the dialog.
     */
    private fun showLeaveConfirmDialog(value: Int){
        val context = context ?: MainApplication.getContext()
        AlertDialog.Builder(context, R.style.CustomAlertDialog).apply {
            setMessage(R.string.member_owner_leave_confirm)
            setTitle(R.string.member_owner_leave_confirm_title)
            setPositiveButton(R.string.confirm) { dialog, id ->
                SelectOwnerHelper.setValue(value)

                val fragmentTransaction =
                    this@GroupInfoFragmentView.activity?.supportFragmentManager?.beginTransaction()
                fragmentTransaction?.setCustomAnimations(
                    R.anim.slide_left_open,
                    0,
                    0,
                    R.anim.slide_right_close
                )
                if (fragmentTransaction != null) {
                    // A newly constructed fragment has no tag, so the back stack entry name is
                    // null. executePendingTransactions below applies the change before the dialog
                    // is cancelled.
                    fragmentTransaction.addToBackStack(SelectOwnerFragment().tag)
                    fragmentTransaction.add(R.id.main_layout_general, SelectOwnerFragment())
                    fragmentTransaction.commit()
                }
                this@GroupInfoFragmentView.activity?.supportFragmentManager?.executePendingTransactions()

                dialog.cancel()
            }

            setNegativeButton(R.string.cancel) { _, _ ->
                // User cancelled the dialog
            }
            show()
        }
    }

    private fun formatMuteStatus(type: MuteType, timeMillis: Long?, isOff: Boolean): String{
        val calendar: Calendar = Calendar.getInstance()
        calendar.setTimeInMillis(timeMillis!!)
        val time: String
        // A "tomorrow" prefix is added when the end time is in the future and falls on another day
        // than today. For example, an 8h mute set on Tuesday at 23:00 ends Wednesday at 07:00 and
        // is shown with the prefix.
        if (calendar.timeInMillis > System.currentTimeMillis() && calendar.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)){
            time = "${resources.getString(R.string.mute_till_tomorrow_text)} ${DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.time)}"
        } else {
            time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.time)
        }
        // Timed mutes read "till <time>". MUTED_FOREVER shows off or on depending on isOff,
        // and any other type gives an empty string.
        return when(type) {
            MuteType.MUTED_15_MIN,
            MuteType.MUTED_60_MIN,
            MuteType.MUTED_8_HRS,
            MuteType.MUTED_24_HRS -> {
                String.format(
                    resources.getString(R.string.mute_till_text),
                    time
                )
            }
            MuteType.MUTED_FOREVER ->{
                // onCreateView passes isOff false and the MUTE_CHANGED observer passes true. So a
                // forever mute reads "on" when the screen opens and "off" after a change
                // notification.
                if (isOff){
                    resources.getString(R.string.off)
                } else {
                    (resources.getString(R.string.on))
                }
            }
            else -> {
                ""
            }
        }

    }

    /**
     * Needs a network connection and a group the user has not been kicked from. Before starting
     * GroupAddMemberActivity in ADD_MEMBERS mode, it publishes members and contactNumbers through
     * static fields, so both reflect the last refreshMembers call.
     */
    private fun openAddMembers() {
        val callIsConnected = ZangiEngine.getInstance().networkService.isConnected
        if(!callIsConnected){
            showInfoMessage(R.string.not_connected)
            return
        }
        if (isKicked) {
            return
        }
        val intent = Intent(context, GroupAddMemberActivity::class.java)
        intent.putExtra("Key", GroupAddMemberActivity.AddMemberMode.ADD_MEMBERS)
        intent.putExtra("conversation", RoomManager.getConversation())
        ContactsTabFragment.sharedMembers = members
        ZangiConversationManager.selectedNumbers = contactNumbers
        activity!!.startActivity(intent)
    }

    /**
     * Long-press handler for a member row. It does nothing while the add-members row is GONE,
     * which ties kicking to the state updateMemberControls gives that row. On confirmation it
     * checks isKicked again, then passes the member to messageService.addMember2 and lowers the
     * shown count.
     */
    private fun removeMember(c: ChatMember) {
        if (addMembersLayout2?.getVisibility() == View.GONE) return
        val kickDialog = AlertDialogHelper.createAlertBuilder(activity).create()
        kickDialog.setTitle(R.string.kick_dialog_title)
        kickDialog.setMessage(resources.getString(R.string.kick_dialog_message))
        val cancel = getString(R.string.cancel).uppercase(Locale.getDefault())
        kickDialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancel, CancelDialogListener(kickDialog))
        val yes = getString(R.string.kick_button).uppercase(Locale.getDefault())
        kickDialog.setButton(AlertDialog.BUTTON_POSITIVE, yes) { dialog, which ->
            if (isKicked) {
                kickDialog.cancel()
                return@setButton
            }
            onEmailSelected("Groupinfo remove contact in group")
            messageService.addMember2(RoomManager.conversation, c)
            // The count comes from the list as it was before the change: 5 members show "4" plus
            // the members text. A missing list counts as 1, so it shows 0.
            val size = group?.actualMembers?.size ?: 1
            val s = (size - 1).toString() + " " + resources.getString(R.string.members_lowercase_text)
            membersSizeTextView.text = s
        }
        kickDialog.show()
        kickDialog.getWindow()!!.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogHelper.setCurrentDialog(kickDialog)

    }

    /**
     * Rebuilds the footer. It clears the footer and contactNumbers, adds a new add-members row
     * with updateMemberControls applied before it is attached, then adds one row per member,
     * sorted by ChatMemberComparator, each using its index as view id. The RTL flag goes in as
     * createMemberView's third parameter, which only picks mirrored margins.
     */
    private fun refreshMembers() {
        // add our view first
        footerLayout?.removeAllViews()
        val isRTLLayout: Boolean = RtlUtils.isRtl

        contactNumbers.clear()
        addMembersLayout2 = createAddMembersView(isRTLLayout)
        updateMemberControls()
        footerLayout?.addView(addMembersLayout2)

        if (null != group?.actualMembers) {
            members = group?.actualMembers
            Collections.sort(members, ChatMemberComparator())

            val membersCount = members!!.size
            var i = 0
            while (i < membersCount) {
                val contactLayout = members!![i]
                footerLayout?.addView(createMemberView(contactLayout, i, isRTLLayout))
                i++
            }
        }
    }

    /**
     * Called on a background thread from onCreateView. It sets maxMembers to the default label
     * from the global SHOW_PREVIEW flag, then a per-conversation value wins: true gives "on",
     * false "off", absent the default label. Example: global on with no per-chat key returns the
     * show_preview_default_on text.
     */
    private fun getNotificationPreviewText(): String {
        var result: String
        val preferenceHelper = PreferenceHelper()
        maxMembers = if (preferenceHelper.getBooleanOrFalse("com.zalrebex.elloapp.SHOW_PREVIEW") == true) {
            R.string.show_preview_default_on
        } else {
            R.string.show_preview_default_off
        }
        // a per-conversation setting overrides the global preview default
        val conPreview = if (RoomManager.conversation != null) {
            preferenceHelper.getBooleanOrNull("NOTIFICATION" + RoomManager.conversation?.conversationJid)
        } else {
            null
        }
        if (conPreview == null) {
            val context = if (this.context != null) this.context else MainApplication.getMainContext()
            result = context!!.getString(maxMembers!!)
        } else if (conPreview) {
            result = resources.getString(R.string.on)
        } else {
            result = resources.getString(R.string.off)
        }
        return result
    }

    /**
     * Request code 1007 asks for the permissions the background picker needs. When
     * requestPermissions returns true the screen opens at once; otherwise it opens only if the
     * callback later reports every permission granted.
     */
    private fun chooseBackgroundWithPermission(background: String) {
        if (PermissionHelper.requestPermissions(activity, 1007, true, object : PermissionHelper.PermissionCallback {
                override fun onResult(permissionsMap: ArrayList<android.util.Pair<String, Boolean>>, isAllGranted: Boolean) {
                    if (isAllGranted) {
                        openChooseBackground(background)
                    }
                }
            })) {
            openChooseBackground(background)
        }
    }

    private fun openChooseBackground(background: String) {
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        intent.putExtra(AppConstants.userIndividualBackgroundKey, background)
        startActivity(intent)
    }

    /**
     * Shared media needs the group's uid, so the row is shown only when the uid is known.
     * onCreateView reads this row's visibility right after the call to choose the notification
     * row's top margin.
     */
    private fun updateSharedMediaVisibility() {
        val filedUid: String? = group?.filedUid
        if (filedUid != null) {
            sharedMediaLayout.setVisibility(View.VISIBLE)
        } else {
            sharedMediaLayout.setVisibility(View.GONE)
        }
    }

    /**
     * For a kicked user, the notification and preview rows and their dividers are hidden, and a
     * deleted group also shows the deleted title in the member line. Otherwise all four are shown.
     * Invalidating the menu makes onCreateOptionsMenu apply actionsHidden and the kicked state
     * again.
     */
    private fun updateNotificationViews() {
        if (isKicked) {
            notificationLayout.setVisibility(View.GONE)
            notificationDivider.visibility = View.GONE
            if (group?.isDeleted == true) {
                membersSizeTextView.text = context?.getString(R.string.group_delete_title)
            }

            notificationPreviewDivider.visibility = View.GONE
            notificationPreviewLayout.setVisibility(View.GONE)
        } else {
            notificationLayout.setVisibility(View.VISIBLE)
            notificationDivider.visibility = View.VISIBLE
            notificationPreviewDivider.visibility = View.VISIBLE
            notificationPreviewLayout.setVisibility(View.VISIBLE)
        }
        updateMemberControls()
        activity?.invalidateOptionsMenu()
    }

    /**
     * Builds the add row: a divider above an icon and a label, with margins mirrored for RTL. A
     * click first goes through ContactsSyncService.checkContactsAccess, which receives
     * openAddMembers as the action to run.
     */
    private fun createAddMembersView(isRTLLayout: Boolean): LinearLayout {
        val root = LinearLayout(activity)
        val textLayout = LinearLayout(activity)
        val textView = TextView(activity)
        val imageView = ImageView(activity)
        val divider = ImageView(activity)
        // id here is the fragment's own id (Fragment.getId()), the id of the container it was
        // added to.
        root.id = id
        root.orientation = LinearLayout.VERTICAL
        root.isClickable = true
        val lpContainerLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        lpContainerLayout.gravity = Gravity.CENTER

        divider.setBackgroundColor(Color.parseColor("#E8E9F0"))


        var imageLayoutParams = LinearLayout.LayoutParams(UiHelper.dpToPxInt(40),
                UiHelper.dpToPxInt(40))
        val lpTextLayoutView = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        lpTextLayoutView.gravity = Gravity.CENTER_VERTICAL

        if (isRTLLayout) {
            imageLayoutParams
                    .setMargins(0, UiHelper.dpToPxInt(4), UiHelper.dpToPxInt(20), UiHelper.dpToPxInt(4))
            lpTextLayoutView.setMargins(0, 0, UiHelper.dpToPxInt(12), 0)
        } else {
            lpTextLayoutView.setMargins(UiHelper.dpToPxInt(10), 0, 0, 0)
            imageLayoutParams
                    .setMargins(0, UiHelper.dpToPxInt(4), UiHelper.dpToPxInt(12), UiHelper.dpToPxInt(4))
        }

        textView.layoutParams = lpTextLayoutView
        imageView.layoutParams = imageLayoutParams
        lpContainerLayout.gravity = Gravity.CENTER
        textView.setTextColor(Color.BLACK)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        val position = resources.getString(R.string.add_members_text)
        textView.text = position

        textLayout.addView(imageView)
        textLayout.addView(textView)

        root.setOnClickListener { ContactsSyncService.checkContactsAccess(true) { openAddMembers() } }

        imageView.setImageResource(R.drawable.ic_add_members)
        root.addView(divider)
        root.addView(textLayout)
        lpContainerLayout.setMargins(UiHelper.dpToPxInt(16), 0, 0, 0)
        root.layoutParams = lpContainerLayout
        return root
    }

    /**
     * Shared look for the three header buttons. Each is one third of the screen width less 100dp
     * (see maxMembersHeight) and 70dp tall, with the theme's ripple background, the icon above the
     * text and at least two lines. It returns the same button, so callButton can be styled inline.
     */
    private fun styleButton(button: Button, drawableRes: Int, drawableText: Int): Button {
        val sdk = android.os.Build.VERSION.SDK_INT
        val lp = LinearLayout.LayoutParams(getMaxMembersHeight(), dipToPxInt(70))
        button.layoutParams = lp
        val outValue = TypedValue()
        button.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        button.setBackgroundResource(outValue.resourceId)
        val drawable: Drawable
        if (sdk >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            drawable = button.context.resources.getDrawable(drawableRes, button.context.theme)
        } else {
            drawable = button.context.resources.getDrawable(drawableRes)
        }
        // mutate gives this button its own drawable state, so changes to it do not reach other
        // users of the same resource.
        drawable.mutate()
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)

        // States are matched in order: enabled gets the call button color and anything else,
        // meaning disabled, gets gray. This is what turns a disabled addMemberButton gray.
        val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_enabled))

        val color1: Int
        if (sdk >= 23) {
            color1 = button.resources.getColor(R.color.contact_info_call_button_color, button.context.theme)
        } else {
            color1 = ContextCompat.getColor(button.context, R.color.contact_info_call_button_color)
        }
        val color2: Int
        if (sdk >= 23) {
            color2 = button.resources.getColor(R.color.color_gray, button.context.theme)
        } else {
            color2 = ContextCompat.getColor(button.context, R.color.color_gray)
        }

        val colors = intArrayOf(color1, color2)

        val sl = ColorStateList(states, colors)
        button.setTextColor(sl)
        button.text = button.context.resources.getText(drawableText)
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDividerAlpha())
        button.minLines = 2
        return button
    }

    /**
     * Role label at the end of a member row: zero width with weight 1 so it takes the remaining
     * space, end-aligned, one ellipsized line. The 35dp gap goes on the left when
     * isFeatureEnabled, the RTL flag, is true, and on the right otherwise.
     */
    private fun createValueTextView(): TextView {
        val valueTextView = TextView(activity)
        valueTextView.maxLines = 1
        valueTextView.ellipsize = TextUtils.TruncateAt.END
        valueTextView.setTextColor(Color.GRAY)
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDividerWidth())
        valueTextView.gravity = Gravity.END
        val lp = LinearLayout.LayoutParams(dipToPxInt(0), ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        lp.weight = 1f
        if (isFeatureEnabled()) {
            lp.setMargins(dipToPxInt(35), 0, 0, 0)
        } else {
            lp.setMargins(0, 0, dipToPxInt(35), 0)
        }
        valueTextView.layoutParams = lp
        return valueTextView
    }

    /**
     * Turns an empty LinearLayout into a 49dp settings row with 25dp side margins, a 25dp top
     * margin only when withMargin is set, a title at child 0 and, with withValue, a value at child
     * 1 that findLayoutTextView updates later. An empty text shows "on". Example: the chat
     * background row passes withValue false, so findLayoutTextView returns null for it.
     */
    private fun styleRowLayout(rowLayout: LinearLayout, colorRes: Int, titleRes: Int, withValue: Boolean = false, withMargin: Boolean = false, text: String = ""): LinearLayout {
        rowLayout.orientation = LinearLayout.HORIZONTAL
        rowLayout.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dipToPxInt(49)))
        val lp = rowLayout.getLayoutParams() as LinearLayout.LayoutParams
        lp.setMargins(dipToPxInt(25), if (withMargin) dipToPxInt(25) else 0, dipToPxInt(25), 0)

        rowLayout.gravity = Gravity.CENTER_VERTICAL
        rowLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)


        val txt = TextView(rowLayout.context)
        txt.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        txt.text = rowLayout.resources.getString(titleRes)
        txt.setTextColor(rowLayout.resources.getColor(colorRes))
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getThumbSize())
        rowLayout.addView(txt)

        if (withValue) {
            val textValue = TextView(rowLayout.context)
            textValue.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            textValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDividerWidth())
            textValue.gravity = Gravity.END
            if (text.isEmpty()) {
                textValue.text = rowLayout.resources.getString(R.string.on)
            } else {
                textValue.text = text
            }

            textValue.setTextColor(rowLayout.resources.getColor(R.color.contact_info_call_button_color))
            rowLayout.addView(textValue)
        }

        return rowLayout
    }

    /**
     * Builds one member row and, as a side effect, records the member's numbers in contactNumbers.
     * The third parameter carries the RTL flag from refreshMembers and only picks mirrored
     * margins. The user's own row skips the contact lookup and gets no handlers. Other rows open
     * contact info on click, and non-owners can be kicked by long press.
     */
    private fun createMemberView(member: ChatMember, num: Int, isAdmin: Boolean): LinearLayout {
        val linearLayout = LinearLayout(activity)
        val containerLayout = LinearLayout(activity)
        val nameTextView = NameTextView(activity!!)
        nameTextView.maxLines = 1
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.setPadding(0, 0, UiHelper.dpToPxInt(20), 0)
        nameTextView.setTextColor(Color.BLACK)
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        nameTextView.email = member.memberEmail
        nameTextView.number = member.number
        nameTextView.invalidateName()
        val avatarImageView: AvatarImageView = AvatarImageView(activity!!)
        avatarImageView.isObservers = true
        val divider = ImageView(activity)

        linearLayout.id = num

        // memberJid holds the number, optionally followed by "|" and the e-mail
        val arr = member.memberJid.split("|")
        val number = arr[0]

        var contact: Contact? = null
        // The user's own row gets no ripple, no contact lookup and no click handlers. The test
        // compares the jid's number part.
        if (number != getIdentityUsername()) {
            linearLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

            // Lookup order: by number and email first. If no contact is found, it looks up the
            // jid's second part when the member has no email, or the email otherwise, and takes
            // the first contact of the number found.
            contact = ContactUtils.ContactChangeNotifier.findContact(number, member.memberEmail)
            if (contact == null) {
                if (member.memberEmail.isNullOrEmpty()) {
                    if (arr.size > 1) {
                        val contactNumber = ZangiEngine.getInstance().getChatDatabase().getContactNumber(null, arr[1])
                        if (contactNumber != null) {
                            contact = contactNumber.firstContact
                        }
                    }
                } else {
                    val contactNumber = ZangiEngine.getInstance().getChatDatabase().getContactNumber(null, member.memberEmail)
                    if (contactNumber != null) {
                        contact = contactNumber.firstContact
                    }
                }
            }
        }

        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.isClickable = true
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        layoutParams.gravity = Gravity.CENTER

        divider.setBackgroundColor(Color.parseColor("#E8E9F0"))
        val avatarParams = LinearLayout.LayoutParams(UiHelper.dpToPxInt(40), UiHelper.dpToPxInt(40))
        val nParams = LinearLayout.LayoutParams(0.dipToPxInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
        nParams.gravity = Gravity.CENTER_VERTICAL
        nParams.weight = 2f
        if (isAdmin) {
            avatarParams.setMargins(0, UiHelper.dpToPxInt(4), UiHelper.dpToPxInt(20), UiHelper.dpToPxInt(4))
            nParams.setMargins(0, 0, UiHelper.dpToPxInt(12), 0)
        } else {
            nParams.setMargins(UiHelper.dpToPxInt(10), 0, 0, 0)
            avatarParams.setMargins(0, UiHelper.dpToPxInt(4), UiHelper.dpToPxInt(12), UiHelper.dpToPxInt(4))
        }
        nameTextView.layoutParams = nParams

        avatarImageView.layoutParams = avatarParams
        layoutParams.gravity = Gravity.CENTER
        avatarImageView.loadAvatar(member.number, false)

        // A known contact adds only those of its numbers whose fullNumber equals the normalized
        // jid number, each linked back to the contact. Otherwise the number is read from the
        // database or created, given an email from the jid or the member, and written back with
        // insertContactNumber before being recorded.
        if (contact != null) {
            contact.setAddGroup(true)
            val normalizeNumber = AppUtils.normalizeNumber(number)
            for (contactNumber in contact.contactNumbers) {
                val fullNumber = contactNumber.fullNumber
                if (!TextUtils.isEmpty(normalizeNumber) && !TextUtils.isEmpty(fullNumber) && fullNumber == normalizeNumber) {
                    contactNumber.addContactObject(contact)
                    this.contactNumbers.add(contactNumber)
                }
            }
        } else {
            var contactNumber = ZangiEngine.getInstance().getChatDatabase().findContactNumber(number)
            if (contactNumber == null) {
                contactNumber = createContactNumber(number)
            }
            if (arr.size > 1) {
                contactNumber.setEmail(arr[1])
            } else {
                if (!TextUtils.isEmpty(member.memberEmail)) {
                    contactNumber.setEmail(member.memberEmail)
                }
            }
            ZangiEngine.getInstance().getChatDatabase().insertContactNumber(contactNumber)
            this.contactNumbers.add(contactNumber)
        }

        containerLayout.addView(avatarImageView)
        containerLayout.addView(nameTextView)
        // In ALL_ADMIN groups only the owner gets a label. In other groups both admins and the
        // owner are labeled.
        if(group?.configuration?.adminState == AdminState.ALL_ADMIN) {
            if (member.memberType == MemberRole.OWNER) {
                val contentTextView = createValueTextView()
                contentTextView.text = getString(R.string.room_members_creator)
                containerLayout.addView(contentTextView)
            }
        } else {
            if (member.memberType == MemberRole.ADMIN) {
                val contentTextView = createValueTextView()
                contentTextView.text = getString(R.string.member_status_admin)
                containerLayout.addView(contentTextView)
            } else if (member.memberType == MemberRole.OWNER) {
                val contentTextView = createValueTextView()
                contentTextView.text = getString(R.string.room_members_creator)
                containerLayout.addView(contentTextView)
            }
        }

        linearLayout.addView(divider)
        linearLayout.addView(containerLayout)
        layoutParams.setMargins(UiHelper.dpToPxInt(16), 0, 0, 0)
        linearLayout.layoutParams = layoutParams
        var email = member.memberEmail
        // Keeps email non-null.
        if (TextUtils.isEmpty(email)) {
            email = ""
        }
        if(number != getIdentityUsername()) {
            linearLayout.setOnClickListener {
                openGroupContact(number, nameTextView.text.toString(), number)
            }
            if (member.memberType != MemberRole.OWNER) {
                // Returning false leaves the long press unconsumed. Owners get no long-press
                // handler, so they cannot be kicked from here.
                linearLayout.setOnLongClickListener {
                    removeMember(member)
                    false
                }
            }
        }
        return linearLayout
    }

    /**
     * Same fallback as loadGroupAvatar, but for image.png and with the conversation from the chat
     * database. A decoded file gives (true, bitmap); otherwise a named group gives (false, letter
     * tile); with no file and no name a server load starts and null is returned. Callers that get
     * false try loadGroupAvatar next and use its result instead.
     */
    fun loadGroupImage(filedUid: String): Pair<Boolean, Bitmap>? {
        try {
            val conversation = ZangiEngine.getInstance().getChatDatabase().getConversation(filedUid)
            val group = conversation?.zangiGroup
            val folderName = StoragePaths.getInstance().groupChatDir
            val profilePic = File(folderName + filedUid, "image.png")
            if (profilePic.exists()) {
                val options = BitmapFactory.Options()
                var bitmap = BitmapFactory.decodeFile(profilePic.absolutePath, options)
                if(bitmap != null) {
                    return Pair(true, bitmap)
                } else {
                    if(group != null) {
                        if (!StringUtils.isEmpty(group.filedName)) {
                            bitmap = createLetterAvatar(group.filedName, conversation!!.conversationFildId)
                            return Pair(false, bitmap)
                        }
                    }
                }
            } else {
                if(group != null) {
                    if (!StringUtils.isEmpty(group.filedName)) {
                        val bitmap = createLetterAvatar(group.filedName, conversation!!.conversationFildId)
                        return Pair(false, bitmap)
                    }
                }
                loadAvatarFromServer(filedUid)
            }
        } catch (t: Exception) {
            Logger.error(className, t.message)
        }
        return null
    }

    /**
     * Any active mute type other than NOT_MUTED leads to the unmute confirmation instead of the
     * list. Otherwise entry 0 of mute_array is skipped and entry i maps to MuteType.fromValue(i),
     * so six entries give five options with values 1 to 5. MuteOptionClickListener handles the
     * choice.
     */
    override fun showMuteDialog(conversation: Conversation?, recentItem: GroupedRecentCall?) {
        if (conversation == null) return
        val list = ArrayList<ChatMuteState>()
        val array = resources.getStringArray(R.array.mute_array)
        val muteType = ZangiEngine.getInstance().muteService.getMuteType(conversation)
        if (muteType != null && muteType != MuteItem.MuteType.NOT_MUTED) {
            showUnmuteConfirmDialog(conversation)
            return
        } else {
            for (i in 1 until array.size) {
                val chatMuteState = ChatMuteState()
                chatMuteState.title = array[i]
                chatMuteState.muteStatus = MuteItem.MuteType.fromValue(i)
                list.add(chatMuteState)
            }
        }
        val muteListAdapter = MuteListAdapter(list, activity)

        val mBuilder = AlertDialogHelper.createAlertBuilder(activity)
        mBuilder.setTitle(R.string.mute_button)
            .setCancelable(true)
            .setAdapter(muteListAdapter, MuteOptionClickListener(list, conversation))
        val alertDialog = mBuilder.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
        alertDialog.window!!.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun destroy() {
        // super<RoomModel> picks RoomModel's implementation by name, which Kotlin requires when
        // more than one supertype declares the member.
        super<RoomModel>.destroy()
    }

    override fun infoChanged(conversation: Conversation) {
        super<RoomModel>.infoChanged(conversation)
    }

    /**
     * Returns a 0-to-1 animator of animationDuration, with the accelerate interpolator set only
     * below API 21. distance is lazy, so lazyDistance minus lazyThird is computed the first time
     * OnUpdate's lambda reads it.
     */
    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
        val distance by lazy { lazyDistance.value - lazyThird.value }
        if (Build.VERSION.SDK_INT < 21) {
            animator.interpolator = AccelerateInterpolator()
        }
        animator.duration = animationDuration
        animator.addUpdateListener(OnUpdate { distance })
        return animator
    }

    /**
     * With more than one RoomModel registered, the menu is built only when the activity exists and
     * its back stack is empty; otherwise the current menu stays as it is. It then clears the menu
     * and adds three items: the id-91 edit icon, shown when there is room, and edit and leave in
     * the overflow. Finally it applies actionsHidden and the kicked state.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (RoomManager.models.size > 1) {
            val hostActivity = activity ?: return
            val fragmentManager: FragmentManager? = hostActivity.supportFragmentManager
            if (fragmentManager == null || fragmentManager.backStackEntryCount != 0) return
        }
        super.onCreateOptionsMenu(menu, inflater)
        if (menu != null) {
            menu.clear()
            editMenuItem = menu.add(Menu.NONE, avatarSize, 100, R.string.next_btn)
            editMenuItem2 = menu.add(1, editMenuId, 100, R.string.edit)
            addMemberMenuItem = menu.add(1, leaveMenuId, 100, R.string.leave_group_text)
            editMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            editMenuItem2?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            addMemberMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            editMenuItem?.setIcon(R.drawable.ic_editor)
            editMenuItem2?.setIcon(R.drawable.list_item_or_button_click_riple_hover)
            addMemberMenuItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover)

            if (actionsHidden) {
                editMenuItem2?.isVisible = false
                editMenuItem?.isVisible = false
            }

            val roomModel = RoomManager.conversation
            if (roomModel != null) {
                if (roomModel.isKicked) {
                    editMenuItem?.isVisible = false
                    editMenuItem2?.isVisible = false
                    addMemberMenuItem?.isVisible = false
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (context == null) {
            return null
        }

        // Published for the companion's getInstance. The weak reference does not keep the fragment
        // alive.
        instanceRef = WeakReference(this)
        activity = getActivity() as AppCompatActivity
        // The theme is set on the context before any view below is created, because views read
        // theme attributes when they are constructed.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)
        parentLayoutR = RelativeLayout(context)
        parentLayoutR.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        parentLayoutR.isClickable = true

        context?.let { coordinatorLayout = CoordinatorLayout(it) }
        coordinatorLayout.layoutParams = RelativeLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT)
        parentLayoutR.addView(coordinatorLayout)

        appBarLayout = AppBarLayout(context!!)
        appBarLayout.layoutParams = CoordinatorLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT)
        coordinatorLayout.addView(appBarLayout)

        // Deferred until after layout: the app bar only gets its behavior once it is attached to
        // the CoordinatorLayout, so it can still be null here. A negative offset makes the header
        // open already shifted up by COLL_BOTTOM_LENGTH pixels.
        appBarLayout.post {
            val p = appBarLayout.getLayoutParams() as CoordinatorLayout.LayoutParams
            if (p.behavior != null) {
                val behaviour = (appBarLayout.getLayoutParams() as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior
                behaviour.setTopAndBottomOffset(-COLL_BOTTOM_LENGTH)
            }
        }

        // Drives the header animation on every scroll step; see getAppBarOffsetListener.
        appBarLayout.addOnOffsetChangedListener(getAppBarOffsetListener())

        collapsingToolbarLayout = CollapsingToolbarLayout(context!!)
        appBarLayout.addView(collapsingToolbarLayout)
        var params = collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams
        // SCROLL together with EXIT_UNTIL_COLLAPSED lets the header scroll away until only its
        // minimum height, the pinned toolbar, remains.
        params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED

        contactImage = ImageView(context)
        // Square picture: its height is getRowHeight(), the screen width. Parallax mode moves it
        // more slowly than the scroll.
        val cparams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, getRowHeight())
        cparams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
        contactImage.layoutParams = cparams
        contactImage.scaleType = ImageView.ScaleType.CENTER_CROP
        contactImage.setBackgroundColor(ContextCompat.getColor(context!!, R.color.app_main_color))
        collapsingToolbarLayout.addView(contactImage)

        collapsingToolbarTopBackground = View(context)
        collapsingToolbarTopBackground.setBackgroundResource(R.drawable.contact_info_toolbar_top_background)
        collapsingToolbarLayout.addView(collapsingToolbarTopBackground)
        val topBackgroundParams = collapsingToolbarTopBackground.layoutParams as CollapsingToolbarLayout.LayoutParams
        topBackgroundParams.gravity = Gravity.TOP
        topBackgroundParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
        topBackgroundParams.setParallaxMultiplier(1f)
        collapsingToolbarTopBackground.layoutParams.height = dipToPxInt(75)
        // Both gradients start hidden. setAvatarBitmap shows them only for a real picture.
        collapsingToolbarTopBackground.visibility = View.GONE

        collapsingToolbarBottomBackground = View(context).apply { setBackgroundResource(R.drawable.contact_info_toolbar_bottom_background) }
        collapsingToolbarLayout.addView(collapsingToolbarBottomBackground)
        val bottomBackgroundParams = collapsingToolbarBottomBackground.layoutParams as CollapsingToolbarLayout.LayoutParams
        bottomBackgroundParams.gravity = Gravity.BOTTOM
        collapsingToolbarBottomBackground.layoutParams.height = dipToPxInt(75)
        collapsingToolbarBottomBackground.visibility = View.GONE

        ContactAvatarLoader(getActivity(), R.drawable.ic_default_contact_avatar)

        toolbarLayout = Toolbar(context!!)
        val collapsingToolbarParams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, dipToPxInt(55))
        collapsingToolbarParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
        // From API 21 the status bar is colored and the toolbar is pushed down by its height
        // (getMinMembersCount). OFFSET_START also subtracts that height on those versions.
        if (Build.VERSION.SDK_INT >= 21 && getActivity() != null) {
            val window = getActivity()!!.window
            window.statusBarColor = getResources().getColor(R.color.contact_info_status_bar_color)
            collapsingToolbarParams.setMargins(0, this.getMinMembersCount(), 0, 0)
        }
        toolbarLayout.layoutParams = collapsingToolbarParams
        // Making this toolbar the support action bar sends its home and menu events to
        // onOptionsItemSelected. setHasOptionsMenu turns on the menu callbacks.
        activity?.setSupportActionBar(toolbarLayout)
        activity?.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        activity?.supportActionBar!!.setDisplayShowHomeEnabled(true)
        setHasOptionsMenu(true)
        activity?.setTitle(null)
        collapsingToolbarLayout.addView(toolbarLayout)
        toolbarLayout.requestLayout()

        nameStatusLayout = LinearLayout(context)
        nameStatusLayout.orientation = LinearLayout.VERTICAL
        collapsingToolbarLayout.addView(nameStatusLayout)
        nameStatusLayoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        nameStatusLayoutParams.gravity = Gravity.BOTTOM
        nameStatusLayoutParams.setMargins(this.avatarInitialX, 0, this.avatarInitialX, this.nameStatusBottomMargin)
        nameStatusLayout.layoutParams = nameStatusLayoutParams

        groupName = SimpleTextView(context!!)
        // Size 24 comes from avatarMaxSize and is the starting scale the offset listener shrinks
        // toward 17.
        groupName.textSize = this.avatarMaxSize.toInt()
        if (Build.VERSION.SDK_INT >= 17) {
            groupName.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        // -0x1 is the ARGB int 0xFFFFFFFF, opaque white.
        groupName.textColor = -0x1
        groupName.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        nameStatusLayout.addView(groupName)

        membersSizeTextView = SimpleTextView(context!!)
        membersSizeTextView.textSize = this.membersTextSize
        membersSizeTextView.textColor = -0x1
        var layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = 5
        membersSizeTextView.layoutParams = layoutParams
        nameStatusLayout.addView(membersSizeTextView)

        nestedScrollView = NestedScrollView(context!!)
        val behaviour = AppBarLayout.ScrollingViewBehavior()
        val scrollViewParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT)
        // ScrollingViewBehavior places the scroll view below the app bar and lets its scrolling
        // collapse the header.
        scrollViewParams.behavior = behaviour
        nestedScrollView.layoutParams = scrollViewParams

        nestedScrollView.clipToPadding = false
        coordinatorLayout.addView(nestedScrollView)
        nestedScrollView.setBackgroundColor(-0x1)
        parentLayoutV = LinearLayout(context)
        parentLayoutV.orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        parentLayoutV.layoutParams = layoutParams

        // Takes the conversation from the activity intent when present. A missing extra makes the
        // cast throw, the exception is swallowed, and RoomManager.conversation keeps whatever it
        // already held.
        try {
            val intent = getActivity()?.intent?.getSerializableExtra("com.zalrebex.elloapp.GET_GROUP_CHAT") as Conversation
            RoomManager.conversation = intent
        } catch (e : Exception){

        }

        // The conversation's database id, or "0" when there is no conversation, is shown as the
        // shared media row's value.
        var chatID = "0"
        if (RoomManager.conversation != null) chatID = ZangiEngine.getInstance().chatDatabase.getConversationId(RoomManager.conversation?.conversationJid).toString()

        val buttonL = LinearLayout(getActivity())
        buttonL.orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(dipToPxInt(16), dipToPxInt(28), dipToPxInt(16), dipToPxInt(10))
        buttonL.layoutParams = layoutParams
        buttonL.gravity = Gravity.CENTER_HORIZONTAL
        parentLayoutV.addView(buttonL)
        buttonLayout = buttonL

        val chatButton = Button(getActivity())
        styleButton(chatButton, R.drawable.contact_info_chat_button_selector, R.string.message_from_message)
        messageButton = chatButton

        val addButton = Button(getActivity())
        styleButton(addButton, R.drawable.contact_add_member_button_selector, R.string.add_members_text)
        addMemberButton = addButton
        // The buttons are added to the row in the order message, call, add members.
        callButton = styleButton(Button(getActivity()), R.drawable.contact_info_call_button_selector, R.string.call_from_message)
        buttonLayout?.addView(messageButton)
        buttonLayout?.addView(callButton)
        buttonLayout?.addView(addMemberButton)

        callButton?.setOnClickListener(View.OnClickListener {
            // No call starts while another call is active or without a connection. More than four
            // members opens GroupCallFragment with the full member list, while fewer start the
            // group call at once. Example: five members go through GroupCallFragment, four call
            // directly.
            if (CallSession.activeCallCount() > 0) {
                showInfoMessage(R.string.is_on_anoter_call)
                return@OnClickListener
            }
            if (!ZangiEngine.getInstance().connectionService.isConnected()) {
                showInfoMessage(R.string.not_connected_system_error)
                return@OnClickListener
            }
            val allMembers = group?.allMembers
            if (allMembers != null && allMembers.size > 4) {
                if (getActivity() != null) {
                    val groupCallFragment = GroupCallFragment()
                    groupCallFragment.setMembers(allMembers)
                    val ft = getActivity()?.supportFragmentManager?.beginTransaction()
                    ft?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
                    if (ft != null) {
                        ft.addToBackStack(GroupCallFragment.TAG)
                        ft.add(R.id.main_layout_general, groupCallFragment, GroupCallFragment.TAG)
                        ft.commit()
                    }
                    getActivity()?.supportFragmentManager?.executePendingTransactions()
                }
            } else if (group != null) {
                ConferenceManager.startCall(group!!, true)
                ZangiEngine.getInstance().screenService.savedState.putInt(AppConstants.SCREEN_STATE, 4)
            }
        })

        messageButton?.setOnClickListener(View.OnClickListener {
            // When the group has no conversation attached, it falls back to a database lookup by
            // group uid. It then opens the chat on the home activity and leaves this screen.
            var conversation = group?.conversation
            if (conversation == null) {
                conversation = ZangiEngine.getInstance().chatDatabase.findConversation(group?.filedUid, false)
            }
            ZangiConversationManager.openConversationScreen(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false)
            editMenuItem?.isVisible = false
            goBackIfNotSaved()
        })

        addMemberButton?.setOnClickListener(View.OnClickListener {
            ContactsSyncService.checkContactsAccess(true) { openAddMembers() }
        })

        sharedMediaLayout = LinearLayout(context)
        styleRowLayout(sharedMediaLayout, R.color.color_black, R.string.shared_media_text, true, true, chatID)
        nestedScrollView.addView(parentLayoutV)

        // Reloads the conversation from the service by its id, so the group taken from it is the
        // stored version. This needs RoomManager.conversation to be set already, from the intent
        // or earlier.
        RoomManager.conversation = getServiceHandler().getConversationById(RoomManager.conversation!!.conversationFildId)
        group = RoomManager.conversation?.zangiGroup

        // Must run before sharedMediaLayout.isHide() below, because the notification row's flag
        // is taken from the shared media row's visibility.
        updateSharedMediaVisibility()

        // The mute row shows the formatted mute state. With no mute item the text stays empty,
        // which styleRowLayout shows as "on".
        val mute = ZangiEngine.getInstance().muteService.getMuteItem(RoomManager.conversation)
        notificationLayout = LinearLayout(context)

        var isHidden = sharedMediaLayout.isHide()
        var nStatus = ""
        if(mute != null){
            nStatus = formatMuteStatus(mute.type, mute.muteUntil, false)
        }
        styleRowLayout(notificationLayout, R.color.color_black, R.string.notification_settings, true, isHidden, nStatus)
        notificationLayout.setOnClickListener {
            showMuteDialog(RoomManager.conversation, null)
        }


        notificationPreviewLayout = LinearLayout(context)
        // Starts as "on". The background thread below works out the real label and posts it to the
        // main thread.
        styleRowLayout(notificationPreviewLayout, R.color.color_black, R.string.notification_preview_text, true, false, resources.getString(R.string.on))
        notificationPreviewLayout.setOnClickListener {
            showNotificationPreviewDialog()
        }
        Thread ( Runnable {
            val resultStr = getNotificationPreviewText()

            Handler(Looper.getMainLooper()).post {
                findLayoutTextView(notificationPreviewLayout)?.text = resultStr
            }
        }).start()

        chatBackgroundLayout = LinearLayout(context)
        styleRowLayout(chatBackgroundLayout, R.color.color_black, R.string.chat_bg, false, false)
        chatBackgroundLayout.setOnClickListener(View.OnClickListener {
            chooseBackgroundWithPermission(RoomManager.conversation?.conversationJid!!)
        })

        // A null or empty name shows the literal "Group".
        val groupNameText = if (group?.filedName != null && group?.filedName != "") group!!.filedName else "Group"
        groupName.text = groupNameText

        chatBackgroundDivider = View(context)
        val dparams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        chatBackgroundDivider.layoutParams = dparams
        (chatBackgroundDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dipToPxInt(25), 0, dipToPxInt(25), dipToPxInt(25))
        chatBackgroundDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.contact_info_divider_color))

        groupSettingsLayout = LinearLayout(context)
        styleRowLayout(groupSettingsLayout, R.color.color_black, R.string.group_info_edit, false, false)
        // Opens the group settings screen on top of this one. Adding to the back stack makes Back
        // return here, and executePendingTransactions applies the change immediately rather than
        // on the next frame.
        groupSettingsLayout.setOnClickListener {
            val ft = getActivity()?.supportFragmentManager?.beginTransaction()
            ft?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
            if (ft != null) {
                ft.addToBackStack(GroupSettingsFragment().tag)
                ft.add(R.id.main_layout_general, GroupSettingsFragment())
                ft.commit()
            }
            getActivity()?.supportFragmentManager?.executePendingTransactions()
        }

        sharedMediaDivider = View(context)
        sharedMediaDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        (sharedMediaDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dipToPxInt(25), 0, dipToPxInt(25), 0)
        sharedMediaDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.contact_info_divider_color))

        notificationDivider = View(context)
        notificationDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        (notificationDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dipToPxInt(25), 0, dipToPxInt(25), 0)
        notificationDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.contact_info_divider_color))

        notificationPreviewDivider = View(context)
        notificationPreviewDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        (notificationPreviewDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dipToPxInt(25), 0, dipToPxInt(25), 0)
        notificationPreviewDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.contact_info_divider_color))

        groupSettingsDivider = View(context)
        groupSettingsDivider.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
        (groupSettingsDivider.layoutParams as LinearLayout.LayoutParams).setMargins(dipToPxInt(25), 0, dipToPxInt(25), 0)
        groupSettingsDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.context, R.color.contact_info_divider_color))

        // Row order in the scroll content. The group settings row sits between its divider and the
        // chat background divider, which adds the 25dp bottom gap before the member list.
        parentLayoutV.addView(sharedMediaLayout)
        parentLayoutV.addView(sharedMediaDivider)
        parentLayoutV.addView(notificationLayout)
        parentLayoutV.addView(notificationDivider)
        parentLayoutV.addView(notificationPreviewLayout)
        parentLayoutV.addView(notificationPreviewDivider)
        parentLayoutV.addView(chatBackgroundLayout)
        parentLayoutV.addView(groupSettingsDivider)
        parentLayoutV.addView(groupSettingsLayout)
        parentLayoutV.addView(chatBackgroundDivider)

        footerLayout = LinearLayout(context)
        val footerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        footerLayout?.orientation = LinearLayout.VERTICAL
        footerLayout?.layoutParams = footerParams
        parentLayoutV.addView(footerLayout)
        toolbarLayout.setPopupTheme(R.style.AppTheme_PopupOverlay)

        val contactArray = ArrayList<ChatMember>()
        // Needs footerLayout to exist. It also fills contactNumbers, which openAddMembers hands
        // on.
        refreshMembers()

        groupChatReceiver = object : BroadcastReceiver() {

            // Acts only when the broadcast's room id is this group's uid and the conversation
            // exists. If the conversation has a group, it swaps that group in, updates the count,
            // rebuilds the rows, stores the group on RoomManager's conversation and re-checks
            // permissions. Per action: CREATED opens the chat if it is the current one, JOIN_ROOM
            // reopens the conversation and rebuilds, KICK_USER rebuilds, and LEAVE_ROOM gets only
            // the common part.
            override fun onReceive(context: Context, intent: Intent) {
                val roomID = intent.getStringExtra("com.zalrebex.elloapp.GROUP_CHAT_ROOMID")
                var conv = getServiceHandler().getConversation(roomID)
                if (conv != null && group != null) {
                    if (group?.filedUid == roomID) {
                        val zgroup = conv.zangiGroup
                        if (zgroup != null) {
                            group = zgroup
                            membersSizeTextView.text = group?.actualMembers?.size.toString() + " " + getResources().getString(R.string.members_lowercase_text)
                            refreshMembers()
                            if (RoomManager.conversation != null) {
                                RoomManager.conversation!!.zangiGroup = group
                            }
                            updateGroupControls()
                        }

                        val action = intent.getAction()
                        if (action != null) {
                            when (action) {
                                "com.zalrebex.elloapp.GROUP_CHAT_CREATED" -> if (RoomManager.conversation?.conversationJid == conv.conversationJid) {
                                    ZangiConversationManager.openChat(RoomManager.conversation?.conversationJid, RoomManager.conversation?.displayEmail, getActivity()!!)
                                }

                                "com.zalrebex.elloapp.GROUP_CHAT_JOIN_ROOM" -> {
                                    if (RoomManager.conversation != null) {
                                        messageService.openConversation(RoomManager.conversation)
                                    }
                                    refreshMembers()
                                }
                                "com.zalrebex.elloapp.GROUP_CHAT_KICK_USER" -> {
                                    refreshMembers()
                                }
                            }
                        }
                    }
                }
            }

        }

        // Passes a one-element array holding the group uid to SharedMediaActivity.
        sharedMediaLayout.setOnClickListener(View.OnClickListener {
            if (group != null && group!!.getFiledUid() != null) {
                val intent = Intent(getActivity(), SharedMediaActivity::class.java)
                val arrayF = arrayOf(group!!.getFiledUid())
                intent.putExtra(AppConstants.USER_PHONE_NUMBER_FOR_MEDIA_KEY, arrayF)
                startActivity(intent)
            }
        })

        // Acts for this group only. It updates the title, stores the new group on RoomManager's
        // conversation, reloads the picture (image.png, then avatar.png when only a tile came
        // back) and re-checks permissions. The `group` field itself is not replaced here.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.GROUP_CHANGED){ args ->
            val conversation = args as Conversation
            val zGroup = conversation.zangiGroup
            val newUid = zGroup?.filedUid
            if (newUid == group?.filedUid) {
                groupName.text = zGroup?.filedName
                if (RoomManager.conversation != null) RoomManager.conversation!!.zangiGroup = zGroup
                val fileUid = loadGroupImage(group?.filedUid!!)
                if (fileUid != null) {
                    val status = fileUid.first
                    val bitmap = fileUid.second
                    if (!status) {
                        val res = loadGroupAvatar(group?.filedUid!!)
                        if (res != null) {
                            setAvatarBitmap(res.first, res.second)
                        }
                    }else{
                        setAvatarBitmap(status, bitmap)
                    }
                }
                updateGroupControls()
            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.MUTE_CHANGED){ args ->
            val intent = args as Intent
            val muteType = intent.getSerializableExtra("com.zalrebex.elloapp.MUTE_CHANGED_TYPE") as MuteType
            val tillWhen = intent.getLongExtra("com.zalrebex.elloapp.MUTE_CHANGED_TILL_WHEN", 0)

            findLayoutTextView(notificationLayout)?.text = formatMuteStatus(muteType, tillWhen, true)
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.CONTACT_CHANGED){ args ->
            MainApplication.getMainHandler().post() {
                refreshMembers()
            }
        }

        // Each call registers the same receiver for one more action. RECEIVER_NOT_EXPORTED limits
        // it to broadcasts from this app.
        getActivity()!!.registerReceiver(groupChatReceiver, IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_JOIN_ROOM"), Context.RECEIVER_NOT_EXPORTED)
        getActivity()!!.registerReceiver(groupChatReceiver, IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_LEAVE_ROOM"), Context.RECEIVER_NOT_EXPORTED)
        getActivity()!!.registerReceiver(groupChatReceiver, IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_CREATED"), Context.RECEIVER_NOT_EXPORTED)
        getActivity()!!.registerReceiver(groupChatReceiver, IntentFilter("com.zalrebex.elloapp.GROUP_CHAT_KICK_USER"), Context.RECEIVER_NOT_EXPORTED)


        // Same picture reload as GROUP_CHANGED. Unlike the first load below, it calls
        // setAvatarBitmap directly instead of posting it to the main handler.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.GROUP_IMAGE_CHANGED){ args ->
            val result = loadGroupImage(group?.filedUid!!)

            if (result != null) {
                val status = result.first
                val bitmap = result.second

                if (!status) {
                    val res = loadGroupAvatar(group?.filedUid!!)
                    if (res != null) {
                        setAvatarBitmap(res.first, res.second)
                    }
                }else{
                    setAvatarBitmap(status, bitmap)
                }
            }
        }

        val groupUid = group?.filedUid
        if (groupUid != null) {
            // The first picture load runs off the main thread, and only setAvatarBitmap is posted
            // back to it.
            Thread {
                val result = loadGroupImage(groupUid)

                if (result != null) {
                    val status = result.first
                    val bitmap = result.second
                    if (!status) {
                        val res = loadGroupAvatar(groupUid)

                        if (res != null) {
                            MainApplication.getMainHandler().post({
                                setAvatarBitmap(res.first, res.second)
                            })
                        }
                    }else{
                        MainApplication.getMainHandler().post({
                            setAvatarBitmap(status, bitmap)
                        })
                    }
                }else{
                    Logger.debug(className, "onResume, avatar is null")
                }

            }.start()
        } else {
            Logger.debug(className, "onResume, fieldUid is null")
        }

        // RoomManager.models is what onCreateOptionsMenu, onPrepareOptionsMenu and
        // goBackIfNotSaved count. onDestroyView removes this fragment again.
        RoomManager.addModel(this)

        // Runs last because it touches lateinit rows and dividers created above.
        updateGroupControls()

        return parentLayoutR
    }

    /**
     * Unregisters from its notification sources first so that no callback reaches this fragment
     * after its views are gone, then drops cached entries.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // If the activity is already gone, the receiver is not unregistered.
        groupChatReceiver?.let { getActivity()?.unregisterReceiver(it) }
        NotificationCenter.removeObserver(this)
        RoomManager.removeModel(this)
        clearCache()
    }

    override fun onMembersChanged() {
        super.onMembersChanged()
    }

    /**
     * Home hides the edit item and goes back. Leave and delete need a connection and open a
     * two-option sheet: 0 leaves and keeps history, 1 leaves and deletes. The edit ids open
     * GroupAddMemberActivity in GROUP_EDIT mode. Unknown ids return false so the host can handle
     * them.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val i: Int? = item?.itemId
        when {
            i == android.R.id.home -> {
                editMenuItem?.isVisible = false
                goBackIfNotSaved()
            }
            i == leaveMenuId || i == deleteMenuId -> {
                val engine = ZangiEngine.getInstance()
                val networkService = engine.networkService
                if (!networkService.isConnected) {
                    showInfoMessage(R.string.not_connected)
                    return true
                }
                val bottomSheet = CallTypeBottomSheet()
                bottomSheet.setContactNameVisible(false)
                val list = ArrayList<BottomSheetAdapter.Item>()
                list.add(BottomSheetAdapter.Item(0, R.string.leave_and_keep_history))
                list.add(BottomSheetAdapter.Item(0, R.string.leave_and_delete_group))
                bottomSheet.setAdapter(BottomSheetAdapter(activity, list))
                bottomSheet.setCallTypeListener(object : CallTypeSelectListener {
                    override fun onCallTypeSelected(selectedType: Int) {
                        val conversationOwner = RoomManager.conversation?.owner?.memberJid;
                        val conversationJid = RoomManager.conversation?.conversationJid
                        // The owner of a group with more than one member is routed to
                        // showLeaveConfirmDialog and does not leave here. A missing membersCount
                        // counts as 0, so such an owner leaves directly.
                        if (conversationOwner == UserAccount.username && (RoomManager.conversation?.membersCount ?: 0) > 1) {
                            showLeaveConfirmDialog(selectedType)
                            return
                        }
                        // Both options leave only if the user is still listed in the group: the
                        // screen goes back and the chat is unpinned. Option 1 first cancels the
                        // chat's notifications, then also closes the conversation and refreshes
                        // the unread badge.
                        if (selectedType == 0) {
                            group = RoomManager.conversation?.zangiGroup
                            if (group?.containsMember(identityUsername)!!) {
                                goBackIfNotSaved()
                                ZangiEngine.getInstance().chatService.setConversationPinned(RoomManager.conversation,false)
                            }
                            updateGroupControls()
                        } else if (selectedType == 1) {
                            if (conversationJid != null) ZangiEngine.getInstance().cancelChatNotifications(conversationJid)
                            group = RoomManager.conversation?.zangiGroup
                            if (group?.containsMember(identityUsername)!!) {
                                goBackIfNotSaved()
                                ZangiEngine.getInstance().chatService.setConversationPinned(RoomManager.conversation,false)
                                ZangiConversationManager.closeConversation()
                            }
                            updateGroupControls()
                            BadgeManager.refreshUnreadCount()
                        }
                    }
                })
                // The sheet is shown through the child fragment manager only while the activity
                // exists and is not finishing.
                val currentActivity = activity
                if (currentActivity != null) {
                    if (!currentActivity.isFinishing) {
                        bottomSheet.show(childFragmentManager, className)
                    }
                }
            }
            i == editGroupMenuId || i == editMenuId || i == extraMenuId || i == searchMenuId -> {
                val intent = Intent(context, GroupAddMemberActivity::class.java)
                intent.putExtra("Key", GroupAddMemberActivity.AddMemberMode.GROUP_EDIT)
                intent.putExtra("conversation", RoomManager.conversation)
                activity!!.startActivity(intent)
                return true
            }
            else -> {
                return false
            }
        }
        return true
    }

    /**
     * Re-reads the three items by id, so later visibility changes act on the menu being shown. It
     * is skipped when more than one RoomModel is registered, as onCreateOptionsMenu also
     * restricts.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (RoomManager.models.size > 1) return
        super.onPrepareOptionsMenu(menu)
        editMenuItem = menu?.findItem(editGroupMenuId)
        editMenuItem2 = menu?.findItem(editMenuId)
        addMemberMenuItem = menu?.findItem(leaveMenuId)
    }

    /**
     * Refreshes the member count label, reloads the conversation by id (-1 when none is set), then
     * applies the kicked state and shared media visibility again. Example: five members show "5"
     * followed by the members text.
     */
    override fun onResume() {
        super.onResume()
        membersSizeTextView.text = StringBuilder().append(group?.actualMembers?.size.toString()).append(" ").append(resources.getString(R.string.members_lowercase_text)).toString()
        RoomManager.conversation = BaseZangiFragment.getServiceHandler().getConversationById(RoomManager.conversation?.conversationFildId ?: -1L);
        updateNotificationViews()
        updateSharedMediaVisibility()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Decides whether members can be added. A kicked user, a missing configuration, or a MEMBER
     * outside ALL_ADMIN when adding is ONLY_ADMINS all hide the add row and disable the button;
     * every other case shows and enables both. The row and button can be null before onCreateView
     * and refreshMembers create them, so each is checked.
     */
    fun updateMemberControls() {
        if(RoomManager.conversation !=null && RoomManager.conversation!!.isKicked){
            if (addMembersLayout2 != null) addMembersLayout2!!.hidden(true)
            if (addMemberButton != null) addMemberButton!!.isEnabled = false
        } else if (group?.configuration != null && group?.configuration?.adminState != AdminState.ALL_ADMIN && RoomManager.conversation?.me?.memberType == MemberRole.MEMBER && RoomManager.conversation?.addMemberState == MemberConfigeState.ONLY_ADMINS) {
            if (addMembersLayout2 != null) addMembersLayout2!!.hidden(true)
            if (addMemberButton != null) addMemberButton!!.isEnabled = false
        } else if(group?.configuration == null) {
            if (addMembersLayout2 != null) addMembersLayout2!!.hidden(true)
            if (addMemberButton != null) addMemberButton!!.isEnabled = false
        } else {
            if (addMembersLayout2 != null) addMembersLayout2!!.hidden(false)
            if (addMemberButton != null) addMemberButton!!.isEnabled = true
        }
    }

    override fun requestFaild(command: GroupCommand, jid: String, description: String?) {
        super.requestFaild(command, jid, description)
    }

    /**
     * Only changeRole and changeRoleAll replace the group and rebuild the rows, on the main
     * handler. Other commands are ignored and do not reach the RoomModel default.
     */
    override fun requestResponce(command: GroupCommand, conversation: Conversation, description: String?) {
        if (command == GroupCommand.changeRole || command == GroupCommand.changeRoleAll) {
            MainApplication.getMainHandler().post {
                group = conversation.zangiGroup
                refreshMembers()
            }
        }
    }

    fun clearCache() {
        cache?.clear()
    }

    override fun rollChanged(changedMemberJid: String) {
        super.rollChanged(changedMemberJid)
    }

    /**
     * With more than one RoomModel, an empty activity back stack hands navigation to the base
     * class; otherwise, or with no activity, the child fragment manager's back stack is popped.
     * With one model the base class navigates, unless a fragment tagged
     * GroupCallFragment.SIMPLE_TAG is on a non-empty back stack, in which case nothing happens.
     */
    override fun goBackIfNotSaved() {
        if (RoomManager.models.size > 1) {
            val currentActivity = activity
            if (currentActivity != null) {
                val supportFragmentManager = currentActivity.supportFragmentManager
                if (supportFragmentManager != null) {
                    if (supportFragmentManager.backStackEntryCount == 0) {
                        if (activity != null && (activity?.supportFragmentManager?.backStackEntryCount!! > 0 && activity?.supportFragmentManager?.findFragmentByTag(GroupCallFragment.SIMPLE_TAG) != null)) {
                            return
                        } else {
                            super.goBackIfNotSaved()
                            return
                        }
                    }
                }
            }
            childFragmentManager.popBackStack()
            return
        }
         if (activity != null && (activity?.supportFragmentManager?.backStackEntryCount!! > 0 && activity?.supportFragmentManager?.findFragmentByTag(GroupCallFragment.SIMPLE_TAG) != null)) {
             // The group call screen is open; stay here
         } else {
             super.goBackIfNotSaved()
         }
}

    /**
     * Back from the hosting activity: the app bar collapses, then the activity finishes.
     */
    fun handleBackPressed() {
        animateAndFinish()
    }

    /**
     * Runs at most once per fragment. It animates from 1 to 0 over animationDuration2.
     * AnimationUpdateListener receives the behavior's current offset (0 without a behavior) and
     * the app bar's bottom edge. The activity finishes only when the animation ends.
     */
    fun animateAndFinish() {
        if (!animationStarted) {
            animationStarted = true

            val animation = ValueAnimator.ofFloat(1f, 0f).apply {
                val layoutParam =
                    appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
                val behavior = layoutParam.behavior as AppBarLayout.Behavior?
                var destHeight: Int = appBarLayout.bottom
                var currentHeight: Int = behavior?.topAndBottomOffset ?: 0
                duration = animationDuration2
                addUpdateListener(AnimationUpdateListener(currentHeight, destHeight, this@GroupInfoFragmentView));
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        this@GroupInfoFragmentView.activity?.finish()
                    }
                })
            }
            animation.start()
        }
    }

    /**
     * These getters read lazily computed values, so each is computed on first access.
     */
    private fun getAvatarSize(): Int { return this.avatarSize2!!.value; }

    private fun getIconSize(): Int { return this.iconSize!!.value; }

    /**
     * Returns CONTACT_IMAGE_HEIGHT, the header image height.
     */
    private fun getRowHeight(): Int { return this.rowHeight!!.value; }

    /**
     * Returns CONTACT_TILE_AVATAR_SIZE, the letter tile size.
     */
    private fun getColumnCount(): Int { return this.columnCount!!.value; }

    /**
     * Returns the header button width computed in maxMembersHeight.
     */
    private fun getMaxMembersHeight(): Int { return this.maxMembersHeight!!.value; }

    /**
     * Returns STATUS_BAR_HEIGHT, used as the toolbar's top margin from API 21.
     */
    private fun getMinMembersCount(): Int { return this.minMembersCount!!.value; }

    private fun getCornerRadius(): Float { return this.cornerRadius!!.value; }

    /**
     * Returns the row title text size.
     */
    private fun getThumbSize(): Float { return this.thumbSize!!.value; }

    /**
     * Returns the value text size used by rows and role labels.
     */
    private fun getDividerWidth(): Float { return this.dividerWidth!!.value; }

    /**
     * Returns the call button text size used by styleButton.
     */
    private fun getDividerAlpha(): Float { return this.dividerAlpha!!.value; }

    private fun getMarginStart(): Float { return this.marginStart!!.value; }

    private fun getMarginEnd(): Float { return this.marginEnd!!.value; }

    private fun getPaddingTop(): Float { return this.paddingTop!!.value; }

    private fun getPaddingBottom(): Float { return this.paddingBottom!!.value; }

    /**
     * Returns isRTL.
     */
    private fun isFeatureEnabled(): Boolean { return this.featureEnabled!!.value; }

    private fun getShadowRadius(): Float { return this.shadowRadius!!.value; }

    private fun getShadowOffset(): Float { return this.shadowOffset!!.value; }

    companion object {
        /**
         * Set in onCreateView to the latest instance. Being weak, it clears once that fragment is
         * collected, so callers must check get() for null.
         */
        private var instanceRef: WeakReference<GroupInfoFragmentView>? = null
        /**
         * view and getInstance both return this same reference.
         */
        val view: WeakReference<GroupInfoFragmentView>?
            get() = instanceRef

        fun getInstance(): WeakReference<GroupInfoFragmentView>? = instanceRef
    }
}
