/*
 * Builds, entirely in code, a fixed-height row that shows one contact number with a type label, a
 * small badge and an online status, and lets an ID contact's number be edited in place and saved
 * through a listener. The constructor runs the create methods in a fixed order, because later
 * views use the ids and fields of earlier ones. configureItem binds a ContactEntry: it stores it
 * in itemSource, picks the shown text in setNumber, colours the status in setStatus and decides
 * whether the edit area is visible. The edit button's tag switches it between edit and save modes.
 * Saving hands the entry to Listener.saveNumber and puts the old number back if the completion
 * reports failure.
 */
package com.zalrebex.zangi.items

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Build.VERSION_CODES
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.content.Context
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.setHidden
import com.zalrebex.zangi.show
import com.zalrebex.zangi.screens.contacts.ContactEntry
import java.lang.ref.WeakReference

class InfoNumberItem
@JvmOverloads
constructor(
    context: Context,
) : LinearLayout(context) {
    // Every lateinit view below is assigned during init through createGeneralLayout, so each is
    // set once construction returns.
    private lateinit var generalLayout: RelativeLayout
    private lateinit var mainLayout: LinearLayout
    private lateinit var topL: FrameLayout
    private lateinit var bottomL: RelativeLayout
    private lateinit var internalTextView: TextView
    private lateinit var numberTextView: EditText
    private lateinit var moreLayout: LinearLayout
    private lateinit var moreTextView: TextView
    private lateinit var numberTypeTextView: TextView
    private lateinit var statusTextView: TextView
    private lateinit var editButtonAndProgressLayout: FrameLayout

    // Created on first read of editedButton, which also adds it to editButtonAndProgressLayout;
    // that container must already exist.
    private var _editedButton: TextView? = null
    private val editedButton: TextView
        get() {
            if (_editedButton == null) {
                createEditedButton()
            }
            // createEditedButton assigns _editedButton before anything else, so the non-null
            // assertion holds here.
            return _editedButton!!
        }

    // Created lazily in the same way as the edit button, the first time progressBar is read.
    private var _progressBar: ProgressBar? = null
    private val progressBar: ProgressBar
        get() {
            if (_progressBar == null) {
                createProgressBar()
            }
            return _progressBar!!
        }

    // Every call goes through delegate?.get()?, so events are silently dropped when no listener is
    // set or it has been collected.
    var delegate: WeakReference<Listener>? = null
    // Set by configureItem; the save flow reads it and changes it.
    var itemSource: ContactEntry? = null

    init {
        isClickable = true
        orientation = VERTICAL
        // The row is always 60dp tall, whatever its content.
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dipToPxInt(60))
        params.gravity = Gravity.CENTER
        layoutParams = params
        // A no-op click listener; only long clicks reach the delegate.
        setOnClickListener { }
        setOnLongClickListener {
            delegate?.get()?.onNumberLongClick(this)
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
        createGeneralLayout()
    }

    private fun createGeneralLayout() {
        generalLayout = RelativeLayout(context).apply {
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            params.topMargin = dipToPxInt(6)
            params.bottomMargin = dipToPxInt(6)
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            layoutParams = params
        }
        // Children are built and attached before generalLayout is added to this row.
        createMainLayout()
        this.addView(generalLayout)
    }

    private fun createMainLayout() {
        mainLayout = LinearLayout(context).apply {
            id = R.id.info_number_item_main_layout
            orientation = LinearLayout.VERTICAL
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            layoutParams = params
        }

        // The top part must be built first, because createNumberTypeTextView in the bottom part
        // disables numberTextView.
        createTopL()
        createBottomL()
        generalLayout.addView(mainLayout)
    }

    private fun createTopL() {
        topL = FrameLayout(context)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        topL.layoutParams = params
        createNumberTextView()
        createEditButtonAndProgressLayout()
        mainLayout.addView(topL)
    }

    private fun createNumberTextView() {
        numberTextView = EditText(context)
        numberTextView.hint = "number"
        // A transparent hint colour keeps the "number" hint invisible.
        numberTextView.setHintTextColor(Color.TRANSPARENT)
        numberTextView.id = R.id.info_number_item_number_text_view
        numberTextView.maxLines = 1
        numberTextView.setBackgroundResource(android.R.color.transparent)
        numberTextView.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.color_black
            )
        )
        numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            dipToPxInt(27)
        )
        numberTextView.gravity = Gravity.CENTER_VERTICAL
        numberTextView.layoutParams = params
        numberTextView.inputType = InputType.TYPE_CLASS_PHONE
        // isFlagX switches the field to plain text entry; otherwise it uses the phone keypad.
        if (AppConstants.isFlagX) {
            numberTextView.inputType = InputType.TYPE_CLASS_TEXT
        } else {
            numberTextView.inputType = InputType.TYPE_CLASS_PHONE
        }
        numberTextView.setPadding(0, 0, 0, 0)
        topL.addView(numberTextView)
    }

    private fun createEditButtonAndProgressLayout() {
        editButtonAndProgressLayout = FrameLayout(context)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            dipToPxInt(27)
        )
        // END gravity places the edit button and progress bar at the far end of the same line as
        // the number.
        params.gravity = Gravity.END
        editButtonAndProgressLayout.layoutParams = params
        topL.addView(editButtonAndProgressLayout)
    }

    private fun createBottomL() {
        bottomL = RelativeLayout(context)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            dipToPxInt(32)
        )
        bottomL.layoutParams = params
        // The number type label comes first, because the badge is placed after its id, and the
        // status is placed after the badge's id.
        createNumberTypeTextView()
        createInternalTextView()
        createStatusTextView()
        mainLayout.addView(bottomL)
    }

    private fun createInternalTextView() {
        internalTextView = TextView(context)
        internalTextView.id = R.id.info_number_item_internal_text_view
        internalTextView.setBackgroundResource(R.drawable.zangi_number_icon_grey)
        internalTextView.setPadding(dipToPxInt(9), 0, dipToPxInt(9), dipToPxInt(1))
        internalTextView.text = context?.getString(R.string.titel_zangi_lowCase)
        internalTextView.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.color_white
            )
        )
        internalTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
        internalTextView.includeFontPadding = false
        internalTextView.gravity = Gravity.CENTER_VERTICAL
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            dipToPxInt(14)
        )
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        val margin = dipToPxInt(9)
        val id = numberTypeTextView.id
        // On API 17+ the badge uses start/end rules; older versions fall back to RIGHT_OF and a
        // left margin.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, id)
            params.setMarginStart(margin)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, id)
            params.leftMargin = margin
        }
        internalTextView.layoutParams = params
        bottomL.addView(internalTextView)
    }

    private fun createStatusTextView() {
        statusTextView = TextView(context)
        statusTextView.id = R.id.info_number_item_status_text_view
        statusTextView.text = context?.getString(R.string.online)
        statusTextView.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.contact_info_call_button_grey_color
            )
        )
        statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1) {
            params.setMarginStart(context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0)
        }
        params.leftMargin = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
        statusTextView.layoutParams = params
        val id = internalTextView.id
        if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1) {
            // The status follows the badge, so the bottom line reads type, badge, status.
            params.addRule(RelativeLayout.END_OF, id)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, id)
        }
        bottomL.addView(statusTextView)
    }

    private fun createNumberTypeTextView() {
        numberTypeTextView = TextView(context)
        numberTypeTextView.id = R.id.info_number_item_number_type_text_view
        numberTypeTextView.text = context?.getString(R.string.title_mobile)
        numberTypeTextView.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.app_main_color
            )
        )
        numberTypeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        numberTypeTextView.layoutParams = params
        numberTextView.gravity = Gravity.CENTER_VERTICAL
        // The number starts read-only; only changeToIdSaveMode enables it.
        numberTextView.isEnabled = false
        bottomL.addView(numberTypeTextView)
    }

    // Builds a clickable container aligned to the parent's end, holding a text label, that reports
    // clicks to onMoreClick.
    private fun createMoreLayout() {
        moreLayout = LinearLayout(context)
        moreLayout.id = R.id.info_number_item_more_layout
        moreLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        moreLayout.isClickable = true
        moreLayout.minimumHeight = context?.resources?.getDimensionPixelOffset(R.dimen.sub_title_height) ?: 0
        moreLayout.gravity = Gravity.CENTER_VERTICAL
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        val margin = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1) {
            params.setMarginStart(margin)
        } else {
            params.leftMargin = margin
        }
        params.leftMargin = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        moreLayout.layoutParams = params
        moreLayout.setOnClickListener {
            delegate?.get()?.onMoreClick(this)
        }
        createMoreTextView()
        generalLayout.addView(moreLayout)
    }

    private fun createMoreTextView() {
        moreTextView = TextView(context)
        moreTextView.text = context?.getString(R.string.rates_title)
        moreTextView.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.contact_info_call_button_color
            )
        )
        moreTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        val radius = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        moreTextView.setPadding(radius, 0, radius, 0)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        moreTextView.layoutParams = params
        moreLayout.addView(moreTextView)
    }

    private fun createProgressBar() {
        // The backing field is assigned before the progressBar getter is used below, so the getter
        // returns this instance instead of calling createProgressBar again.
        _progressBar = ProgressBar(context)
        val params = FrameLayout.LayoutParams(
            dipToPxInt(24),
            dipToPxInt(24)
        )
        params.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        progressBar.layoutParams = params
        // Hidden until a save is in progress.
        progressBar.visibility = View.GONE
        editButtonAndProgressLayout.addView(progressBar)
    }

    private fun createEditedButton() {
        // The same rule applies: _editedButton is set first, so the editedButton reads below do
        // not recurse.
        _editedButton = TextView(context)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        params.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        editedButton.layoutParams = params
        editedButton.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.app_main_color
            )
        )
        editedButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        editedButton.text = context?.getString(R.string.edit)
        editedButton.visibility = View.GONE
        editedButton.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        // Tag 0 means edit mode; onEditButtonClick treats any other tag as save mode.
        editedButton.tag = 0
        editedButton.setOnClickListener {
            onEditButtonClick()
        }
        editButtonAndProgressLayout.addView(editedButton)
    }

    // The button's tag holds the mode: 0 = edit, 1 = save
    private fun onEditButtonClick() {
        if (editedButton.tag == 0) {
            delegate?.get()?.onEditStarted()
            changeToIdSaveMode()
        } else {
            // While the save runs, the button is replaced by the spinner, so it cannot be pressed
            // again.
            editedButton.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            // Keep the previous number so it can be restored if saving fails
            itemSource?.displayNumber = itemSource?.getFullNumber()
            itemSource?.setFullNumber(numberTextView.text?.toString() ?: "")
            // itemSource!! throws if configureItem has not bound an entry. The listener must call
            // the completion for the spinner to go away.
            delegate?.get()?.saveNumber(itemSource!!) { isSuccess ->
                editedButton.visibility = View.GONE
                progressBar.visibility = View.GONE
                if (!isSuccess) {
                    // On failure, the number stashed in displayNumber before the save is written
                    // back into the entry.
                    itemSource?.setFullNumber(itemSource?.displayNumber)
                } else {
                    changeToIdNormalMode()
                    delegate?.get()?.onSaveSuccess()
                }
                // The stash is cleared after either outcome, so it only holds a value while a save
                // is pending.
                itemSource?.displayNumber = null
            }
        }
    }

    // Returns to edit mode: the label reads edit, the tag is 0, the field is read-only again and
    // the keyboard is dismissed.
    private fun changeToIdNormalMode() {
        editedButton.text = context?.getString(R.string.edit)
        editedButton.tag = 0
        numberTextView.isEnabled = false
        hideSoftKeyPad(numberTextView)
    }

    // Enters save mode: the label reads save, the tag is 1, and the cursor goes to the end of the
    // text before the keyboard is requested.
    private fun changeToIdSaveMode() {
        editedButton.text = context?.getString(R.string.save)
        editedButton.tag = 1
        numberTextView.isEnabled = true
        numberTextView.setSelection(numberTextView.text.length)
        showKeyPad(numberTextView, true)
    }

    private fun hideSoftKeyPad(editText: EditText) {
        // Acts only when this field has focus. It requires the context to be an Activity, since
        // the cast throws otherwise. It dismisses input through the window token of the activity's
        // currently focused view.
        if (editText.isFocused) {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val view = (context as Activity).currentFocus
            inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
        }
    }

    fun configureItem(item: ContactEntry) {
        // Must be assigned before setNumber, because setNumber reads itemSource to check for an
        // email.
        itemSource = item
        setNumber(item)
        internalTextView.setHidden(!item.isZangi())
        setStatus(item.onlineStatus)
        if (item.isSelected) {
            numberTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.contact_info_call_button_color
                )
            )
        } else {
            numberTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.color_black
                )
            )
        }

        // ID contacts show the edit container, but the button inside starts hidden. Reading
        // editedButton here creates it if needed. Other contacts hide the container and show the
        // number's label.
        if (item.isIdContact) {
            editButtonAndProgressLayout.show()
            editedButton.setHidden(true)
        } else {
            editButtonAndProgressLayout.hide()
            numberTypeTextView.text = item.getContactNumber()?.label
        }

        val contactNumber = item.getContactNumber()
        // Example: a number with isZangi() == 1, while isFlagW and isFlagX are both false, gets
        // the internal-number title, a hidden badge and larger 16/20dp text. Any other number gets
        // its own label at 13/16dp.
        if (contactNumber?.isZangi() == 1 && !AppConstants.isFlagW && !AppConstants.isFlagX) {
            numberTypeTextView.text = context.resources.getString(R.string.title_internal_number)
            internalTextView.visibility = GONE
            numberTypeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        } else {
            numberTypeTextView.text = contactNumber?.label
            numberTypeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        }
        // These two lines run last, so the row ends up showing the user_name label with the badge
        // hidden, whatever the branches above set.
        numberTypeTextView.text = context?.getString(R.string.user_name)
        internalTextView.hide()
    }

    private fun setNumber(number: ContactEntry) {
        // With no contact number the method returns and leaves the field's previous text in place.
        number.getContactNumber() ?: return
        // Priority when fullNumber is null or empty, or isFlagW is set: the nickname if present,
        // else the email when itemSource has one, else the plain number.
        if (number.getContactNumber()?.fullNumber == null || number.getContactNumber()?.fullNumber == "" || AppConstants.isFlagW) {
            if (number.getContactNumber()?.getNickName().isNullOrEmpty()) {
                if (itemSource?.getContactNumber()?.isHaveEmail == true) {
                    numberTextView.setText(number.getContactNumber()!!.email)
                } else {
                    numberTextView.setText(number.getContactNumber()!!.number)
                }
            } else {
                numberTextView.setText(number.getContactNumber()?.getNickName())
            }
        } else if (number.getContactNumber()?.isZangi() == 1 && !AppConstants.isFlagW && !AppConstants.isFlagX && ContactsSyncService.isInternalNumber(number.getContactNumber()!!.fullNumber)) {
            // Internal numbers, checked through ContactsSyncService, are shown as they are, with
            // no plus sign.
            numberTextView.setText(number.getContactNumber()!!.fullNumber.toString())
        } else {
            // All other numbers get a leading plus, e.g. fullNumber 123 is shown as "+123".
            numberTextView.setText("+${number.getContactNumber()!!.fullNumber}")
        }
    }

    private fun setStatus(status: String?) {
        // A null status hides the view. Otherwise, text equal to the localized online string is
        // shown in the main colour, and any other text, e.g. "away", in grey.
        if (status == null) {
            statusTextView.hide()
        } else {
            if (status == context.resources.getString(R.string.online)) {
                statusTextView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.app_main_color
                    )
                )
            } else {
                statusTextView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.contact_info_call_button_grey_color
                    )
                )
            }
            statusTextView.show()
            statusTextView.text = status
        }
    }

    private fun showKeyPad(view: View?, focus: Boolean) {
        if (view == null) {
            return
        }
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is requested at once. After 100ms the runnable requests focus if asked,
        // moves the cursor to the end and requests the keyboard again.
        view.postDelayed(ShowKeyPadRunnable(focus, view, inputMethodManager), 100)
        inputMethodManager.showSoftInput(view, 0)
    }

    // Callbacks from the row. saveNumber must call its completion exactly once, and on the main
    // thread, since the completion updates views.
    interface Listener {
        fun onNumberLongClick(infoNumberItem: InfoNumberItem)
        fun onEditStarted()
        fun onSaveSuccess()
        fun onMoreClick(infoNumberItem: InfoNumberItem)
        fun saveNumber(contactEntry: ContactEntry, completion: (Boolean) -> Unit)
    }
}
