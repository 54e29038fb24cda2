package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.PreferenceHelper
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ChatMemberComparator
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.UiHelper
import com.google.android.material.appbar.AppBarLayout
import java.util.Collections

class GroupInfoFragmentView : BaseZangiFragment(), RoomModel {

    private lateinit var sharedMediaLayout: LinearLayout

    private lateinit var functionalButton: Button

    private var members: List<ChatMember>? = null
    private var group: ZangiGroup? = null

    private var footerLayout: LinearLayout? = null

    private var addMembersLayout2: LinearLayout? = null

    private lateinit var appBarLayout: AppBarLayout

    private lateinit var contactImage: ImageView

    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View


    private lateinit var notificationPreviewDivider: View
    private lateinit var notificationDivider: View

    private lateinit var notificationLayout: LinearLayout
    private lateinit var notificationPreviewLayout: LinearLayout


    private val contactNumbers = ArrayList<ContactNumber>()

    private fun removeMember(c: ChatMember) {
        // No kick dialog is offered while the add-members row is hidden. A null row compares
        // unequal to GONE, so the dialog still opens.
        if (addMembersLayout2?.getVisibility() == View.GONE) return
        val kickDialog = AlertDialogHelper.createAlertBuilder(activity).create()
        kickDialog.setTitle(R.string.kick_dialog_title)
        kickDialog.setMessage(resources.getString(R.string.kick_dialog_message))
        val cancel = getString(R.string.cancel).toUpperCase()
        kickDialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancel, CancelDialogListener(kickDialog))
        val yes = getString(R.string.kick_button).toUpperCase()
        kickDialog.setButton(AlertDialog.BUTTON_POSITIVE, yes) { dialog, which ->
            if (isKicked) {
                kickDialog.cancel()
                return@setButton
            }
            onEmailSelected("Groupinfo remove contact in group")
            getGroupManager().addMember2(RoomManager.conversation, c)
            // The count shown is the current size minus one, for the member being removed. For
            // example, 5 actual members shows "4 members". With no member list the fallback of 1
            // shows "0".
            val size = group?.actualMembers?.size ?: 1
            val s = (size - 1).toString() + " " + resources.getString(R.string.members_lowercase_text)
            membersSizeTextView.text = s
        }
        kickDialog.show()
        // The window is sized after show(), so the fixed dialog width applies to the dialog's
        // window.
        kickDialog.getWindow()!!.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogHelper.setCurrentDialog(kickDialog)

    }

    /**
     * Rebuilds the footer from scratch: the add-members row first, then one row per member in
     * sorted order.
     */
    private fun refreshMembers() {
        // add our view first
        footerLayout?.removeAllViews()
        val isRTLLayout: Boolean = RtlUtils.LayoutDirection.isRtl()

        contactNumbers.clear()
        // The row is recreated before updateMemberControls runs, so the controls act on the view
        // that is about to be added.
        addMembersLayout2 = createAddMembersView(isRTLLayout)
        updateMemberControls()
        footerLayout?.addView(addMembersLayout2)

        if (null != group?.actualMembers) {
            // members holds the same list reference as the group. The sort below therefore
            // reorders the group's own actualMembers in place.
            members = group?.actualMembers
            Collections.sort(members, ChatMemberComparator())

            val membersCount = members!!.size
            var i = 0
            while (i < membersCount) {
                val contactLayout = members!![i]
                // The sorted position i is passed along with each member.
                footerLayout?.addView(createMemberView(contactLayout, i, isRTLLayout))
                i++
            }
        }
    }

    private lateinit var membersSizeTextView: SimpleTextView

    private var maxMembers: Int? = null

    private fun getNotificationPreviewText(): String {
        var result: String
        val preferenceHelper = PreferenceHelper()
        // maxMembers receives a string resource id for the global preview default here, not a
        // count.
        maxMembers = if (preferenceHelper.getBooleanOrFalse("com.zalrebex.elloapp.SHOW_PREVIEW") == true) {
            R.string.show_preview_default_on
        } else {
            R.string.show_preview_default_off
        }
        // a per-conversation setting overrides the global preview default
        val conPreview = if (RoomManager.conversation != null) {
            // The per-conversation key is "NOTIFICATION" plus the conversation jid. A missing
            // value gives null and falls back to the global default text.
            preferenceHelper.getBooleanOrNull("NOTIFICATION" + RoomManager.conversation?.conversationJid)
        } else {
            null
        }
        if (conPreview == null) {
            // Falls back to the application context when the fragment has no context.
            val context = if (this.context != null) this.context else MainApplication.getMainContext()
            result = context!!.getString(maxMembers!!)
        } else if (conPreview) {
            result = resources.getString(R.string.on)
        } else {
            result = resources.getString(R.string.off)
        }
        return result
    }

    private fun chooseBackgroundWithPermission(background: String) {
        // A true result means the permissions are already held, so the screen opens at once.
        // Otherwise it opens only from the callback, and only if everything was granted.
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

    private fun updateSharedMediaVisibility() {
        val filedUid: String? = group?.filedUid
        // Shared media is shown only when the group has a filedUid.
        if (filedUid != null) {
            sharedMediaLayout.setVisibility(View.VISIBLE)
        } else {
            sharedMediaLayout.setVisibility(View.GONE)
        }
    }

    private fun updateNotificationViews() {
        // A kicked user loses the notification rows and their dividers. For a deleted group the
        // member count text is replaced by the deleted title.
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
        // Rebuilds the options menu so it reflects the kicked state.
        activity?.invalidateOptionsMenu()
    }

    private fun createAddMembersView(isRTLLayout: Boolean): LinearLayout {
        val root = LinearLayout(activity)
        val textLayout = LinearLayout(activity)
        val textView = TextView(activity)
        val imageView = ImageView(activity)
        val divider = ImageView(activity)
        // The row takes the fragment's id.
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

        // Margins are mirrored for RTL. The icon gets a 20dp end gap in RTL against 12dp in LTR,
        // and the text margin moves to the other side.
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

        // Contacts access is checked before the add-members screen is opened.
        root.setOnClickListener { ContactsSyncService.checkContactsAccess(true) { openAddMembers() } }

        imageView.setImageResource(R.drawable.ic_add_members)
        root.addView(divider)
        root.addView(textLayout)
        lpContainerLayout.setMargins(UiHelper.dpToPxInt(16), 0, 0, 0)
        root.layoutParams = lpContainerLayout
        return root
    }

    private fun styleButton(button: Button, drawableRes: Int, drawableText: Int): Button {
        val sdk = android.os.Build.VERSION.SDK_INT
        val lp = LinearLayout.LayoutParams(maxMembersHeight, dipToPxInt(70))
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
        // mutate() gives this button its own drawable state, so changes to it do not reach other
        // users of the same resource.
        drawable.mutate()
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)

        // Enabled state comes first because a ColorStateList uses the first matching state.
        // Enabled buttons get the call-button colour, disabled ones gray.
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
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dividerAlpha)
        // Two minimum lines keep buttons with one-line and two-line labels at the same height.
        button.minLines = 2
        return button
    }


    private fun createValueTextView(): TextView {
        val valueTextView = TextView(activity)
        valueTextView.maxLines = 1
        valueTextView.ellipsize = TextUtils.TruncateAt.END
        valueTextView.setTextColor(Color.GRAY)
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dividerWidth)
        valueTextView.gravity = Gravity.END
        // Zero width with weight 1 lets the value take whatever space remains in the row. Gravity
        // END keeps it against the trailing side.
        val lp = LinearLayout.LayoutParams(dipToPxInt(0), ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        lp.weight = 1f
        // The 35dp margin goes on the left when isFeatureEnabled, and on the right otherwise.
        if (isFeatureEnabled) {
            lp.setMargins(dipToPxInt(35), 0, 0, 0)
        } else {
            lp.setMargins(0, 0, dipToPxInt(35), 0)
        }
        valueTextView.layoutParams = lp
        return valueTextView
    }

    private fun styleRowLayout(rowLayout: LinearLayout, colorRes: Int, titleRes: Int, withValue: Boolean = false, withMargin: Boolean = false, text: String = ""): LinearLayout {
        rowLayout.orientation = LinearLayout.HORIZONTAL
        // Every row is 49dp tall with 25dp side margins. Only withMargin rows get a 25dp top gap.
        rowLayout.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dipToPxInt(49)))
        // These are the params just set, cast so their margins can be changed in place.
        val lp = rowLayout.getLayoutParams() as LinearLayout.LayoutParams
        lp.setMargins(dipToPxInt(25), if (withMargin) dipToPxInt(25) else 0, dipToPxInt(25), 0)

        rowLayout.gravity = Gravity.CENTER_VERTICAL
        rowLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)


        val txt = TextView(rowLayout.context)
        txt.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        txt.text = rowLayout.resources.getString(titleRes)
        txt.setTextColor(rowLayout.resources.getColor(colorRes))
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, thumbSize)
        rowLayout.addView(txt)

        if (withValue) {
            val textValue = TextView(rowLayout.context)
            textValue.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            textValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, dividerWidth)
            textValue.gravity = Gravity.END
            // An empty value text shows the "on" string.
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
}
