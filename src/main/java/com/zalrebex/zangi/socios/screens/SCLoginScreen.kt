/*
 * A sign-up and login form view that builds a title, three text fields and the inherited next and
 * skip buttons, then places them by hand. Each field reports text changes through
 * ZTextFieldDelegate, and every change reruns correctRegistration to enable or disable nextBtn.
 * The skip button flips hasAccount, which switches between sign-up mode (three fields) and login
 * mode (repeat field gone), clears the fields and fades the views. onMeasure sizes the children
 * first; onLayout then places them, where each field's frame is read from the laid-out bottom of
 * the field above it.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.setHidden
import com.zalrebex.zangi.socios.components.KeyboardType
import com.zalrebex.zangi.socios.components.ZLabel
import com.zalrebex.zangi.socios.components.ZTextField
import com.zalrebex.zangi.socios.components.ZTextFieldDelegate
import com.zalrebex.zangi.socios.layouts.SCRegistrationBaseLayout

class SCLoginScreen(context: Context) : SCRegistrationBaseLayout(context), ZTextFieldDelegate {

    lateinit var titleLabel: ZLabel
    lateinit var userNameField: ZTextField
    lateinit var passwordField: ZTextField
    lateinit var repeatPasswordField: ZTextField

    /**
     * False means sign-up mode, which needs the repeat field; true means login mode. Only the skip
     * button's target changes it.
     */
    var hasAccount: Boolean = false

    /**
     * The create calls must run before the delegate loop and correctRegistration, because those
     * read the lateinit fields and would throw if they were unset.
     */
    init {
        id = R.id.sc_login_screen_id
        createTitleLabel()
        createUserNameField()
        createPasswordField()
        createRepeatPasswordField()
        initNextBtn()
        initSkipBtn()
        backBtn.setHidden(true)
        for (field in listOf(userNameField, passwordField, repeatPasswordField)) field.zDelegate = this
        // All fields start empty, so this first check leaves nextBtn disabled.
        correctRegistration()
    }

    override fun onKey(keyCode: Int, event: KeyEvent?): Boolean = false

    /** Each change of a field's text enables or disables nextBtn anew. */
    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) = correctRegistration()

    /**
     * Checks run in order: blank username disables, blank password disables, login mode enables,
     * and in sign-up mode a blank or mismatched repeat disables. The two early-return branches
     * call invalidate themselves, so each path ends with exactly one redraw of nextBtn.
     */
    private fun correctRegistration() {
        if(isValid(userNameField)) {
            if(isValid(passwordField)) {
                if(!hasAccount) {
                    if(isValid(repeatPasswordField)) {
                        // Both sides are trimmed, so "secret " and "secret" match and enable
                        // nextBtn.
                        if(repeatPasswordField.text.trim() == passwordField.text.trim()) {
                            nextBtn.setEnabled(true)
                        } else {
                            nextBtn.setEnabled(false)
                            nextBtn.invalidate()
                            return
                        }
                    } else {
                        nextBtn.setEnabled(false)
                        nextBtn.invalidate()
                        return
                    }
                } else {
                    nextBtn.setEnabled(true)
                }
            } else {
                nextBtn.setEnabled(false)
            }
        } else {
            nextBtn.setEnabled(false)
        }
        nextBtn.invalidate()
    }

    /**
     * Centred horizontally and set 15dp below the username field. It reads userNameField.bottom,
     * so the username field must be laid out first.
     */
    private fun getPasswordFieldFrame() : Rect {
        val frame = Rect()
        frame.left = width / 2 - passwordField.width / 2
        frame.top = userNameField.bottom + 15.dipToPxInt()
        frame.right = frame.left + passwordField.width
        frame.bottom = frame.top + passwordField.height

        return frame
    }

    /**
     * Stacks 15dp under passwordField's current bottom. The frame is computed even when the field
     * is GONE in login mode.
     */
    private fun getRepeatPasswordFieldFrame() : Rect {
        val frame = Rect()
        frame.left = width / 2 - repeatPasswordField.width / 2
        frame.top = passwordField.bottom + 15.dipToPxInt()
        frame.right = frame.left + repeatPasswordField.width
        frame.bottom = frame.top + repeatPasswordField.height

        return frame
    }

    /**
     * Pinned 36dp from the left, with its vertical centre at 16% of the height: at height 1000 and
     * label height 100, top = 160 - 50 = 110.
     */
    private fun getTitleLabelFrame() : Rect {
        val frame = Rect()
        frame.left = 36.dipToPxInt()
        frame.top = (height * 0.16f - titleLabel.height * 0.5f).toInt()
        frame.right = frame.left + titleLabel.width
        frame.bottom = frame.top + titleLabel.height

        return frame
    }

    /**
     * The top sits at 30% of the height plus 60dp. At height 1000 with 60dp = 120px, top = 300 +
     * 120 = 420.
     */
    private fun getUserNameFieldFrame() : Rect {
        val frame = Rect()
        frame.left = width / 2 - userNameField.width / 2
        frame.top = (height * 0.3f + 60.dipToPxInt()).toInt()
        frame.right = frame.left + userNameField.width
        frame.bottom = frame.top + userNameField.height

        return frame
    }

    private fun createPasswordField() {
        passwordField = ZTextField(context)
        passwordField.id = R.id.sc_password_field_id
        passwordField.textSize = 16.dipToPxInt().toFloat()
        // The !! makes a null font throw while the screen is being constructed.
        val fontAgregatePassword = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
        passwordField.typeface = fontAgregatePassword
        passwordField.bottomLineColor = resources.getColor(R.color.sc_text_field_border_color)
        val passwordString = resources.getString(R.string.sc_password_hint_text)
        passwordField.placeHolder = passwordString
        passwordField.placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_hint_and_skip_text_color)
        passwordField.maxLines = 1
        passwordField.keyboardStyleType = KeyboardType.normal
        // The 16dp left inset is added on top of this screen's own padding values, not the field's
        // own.
        passwordField.setPadding(paddingLeft + 16.dipToPxInt(), paddingTop, paddingRight, paddingBottom)
        // This later assignment is the one left in effect, so the field uses the password keyboard
        // style.
        passwordField.keyboardStyleType = KeyboardType.password
        addView(passwordField)
    }

    private fun createRepeatPasswordField() {
        repeatPasswordField = ZTextField(context)
        repeatPasswordField.id = R.id.sc_repeat_password_field_id
        repeatPasswordField.textSize = 16.dipToPxInt().toFloat()
        val fontAgregatePassword = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
        repeatPasswordField.typeface = fontAgregatePassword
        repeatPasswordField.bottomLineColor = resources.getColor(R.color.sc_text_field_border_color)
        val passwordString = resources.getString(R.string.sc_repeat_password_hint_text)
        repeatPasswordField.placeHolder = passwordString
        repeatPasswordField.placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_hint_and_skip_text_color)
        repeatPasswordField.maxLines = 1
        repeatPasswordField.keyboardStyleType = KeyboardType.normal
        repeatPasswordField.setPadding(paddingLeft + 16.dipToPxInt(), paddingTop, paddingRight, paddingBottom)
        repeatPasswordField.keyboardStyleType = KeyboardType.password
        addView(repeatPasswordField)
    }

    private fun createTitleLabel() {
        titleLabel = ZLabel(context)
        titleLabel.id = R.id.sc_title_label_id
        titleLabel.textSize = 28f.dipToPx()
        val fontAggregaTeSBold = ResourcesCompat.getFont(context, R.font.sc_muli_extra_bold)!!
        titleLabel.typeface = fontAggregaTeSBold
        val signUpString = resources.getString(R.string.sc_signup_text)
        titleLabel.text = signUpString
        titleLabel.textColor = ContextCompat.getColor(context, R.color.sc_title_text_white_color)
        addView(titleLabel)
    }

    private fun createUserNameField() {
        userNameField = ZTextField(context)
        userNameField.id = R.id.sc_user_name_field_id
        userNameField.textSize = 16.dipToPxInt().toFloat()
        val fontAgregateUserName = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
        userNameField.typeface = fontAgregateUserName
        userNameField.bottomLineColor = resources.getColor(R.color.sc_text_field_border_color)
        val userNameString = resources.getString(R.string.sc_username_hint_text)
        userNameField.placeHolder = userNameString
        userNameField.placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_hint_and_skip_text_color)
        userNameField.maxLines = 1
        userNameField.keyboardStyleType = KeyboardType.normal
        // Unlike the password fields, this one gets an extra 5dp of bottom padding.
        userNameField.setPadding(paddingLeft + 16.dipToPxInt(), paddingTop, paddingRight, paddingBottom + 5.dipToPxInt())
        userNameField.keyboardStyleType = KeyboardType.normal
        addView(userNameField)
    }

    /**
     * nextBtn comes from the base layout; only its id and label are set here.
     */
    private fun initNextBtn() {
        nextBtn.id = R.id.sc_continue_btn_id
        val continueString = resources.getString(R.string.sc_continue_text)
        nextBtn.text = continueString
    }

    private fun initSkipBtn() {
        skipBtn.id = R.id.sc_have_account_btn_id
        val createAnAccountString = resources.getString(R.string.sc_create_an_account_text)
        skipBtn.text = createAnAccountString
        // Switches the screen between sign-up and login mode
        skipBtn.addTarget {
            // The flag is flipped before the branch, so the branch below works with the new mode.
            hasAccount = !hasAccount
            // Fades to half opacity over 100ms. The second animation starts at 100ms and restores
            // full opacity, so the set runs for 200ms in all. AnimationSet(true) makes both parts
            // share the set's interpolator.
            val alphaAnimation = AlphaAnimation(1f, 0.5f)
            alphaAnimation.duration = 100
            val animation = AlphaAnimation(0.5f, 1f)
            animation.startOffset = 100
            animation.duration = 100
            val animationSet = AnimationSet(true)
            animationSet.addAnimation(alphaAnimation)
            animationSet.addAnimation(animation)
            if(hasAccount) {
                // In login mode correctRegistration skips the repeat field, so hiding it also
                // removes it from the check.
                repeatPasswordField.visibility = View.GONE
                val logInString = resources.getString(R.string.sc_login_text)
                titleLabel.text = logInString
                val alreadyHaveAccountString = resources.getString(R.string.sc_already_have_an_account_text)
                skipBtn.text = alreadyHaveAccountString
                // Only the username and password fields are cleared here. The hidden repeat field
                // keeps its text until the switch back to sign-up mode clears it.
                userNameField.setText("")
                passwordField.setText("")
                skipBtn.requestLayout()
                repeatPasswordField.animation = alphaAnimation
            } else {
                repeatPasswordField.visibility = View.VISIBLE
                val signUpString = resources.getString(R.string.sc_signup_text)
                titleLabel.text = signUpString
                val createAnAccountString = resources.getString(R.string.sc_create_an_account_text)
                skipBtn.text = createAnAccountString
                skipBtn.requestLayout()
                userNameField.setText("")
                passwordField.setText("")
                repeatPasswordField.setText("")
            }

            // One AnimationSet instance is shared by four views. The repeat field gets only the
            // fade-out part.
            titleLabel.animation = animationSet
            skipBtn.animation = animationSet
            userNameField.animation = animationSet
            passwordField.animation = animationSet
            repeatPasswordField.animation = alphaAnimation

            repeatPasswordField.invalidate()
            titleLabel.invalidate()
            nextBtn.invalidate()
            skipBtn.invalidate()
            // Visibility and label text have changed, so a new layout pass re-runs onMeasure and
            // onLayout.
            requestLayout()
        }
    }

    /**
     * Whitespace-only text counts as empty. The field is also redrawn each time it is checked.
     */
    private fun isValid(field: ZTextField) : Boolean {
        val text = field.text.trim()
        field.invalidate()
        return text.isNotEmpty()
    }

    /**
     * The order is required: each frame helper reads the bottom of the view laid out just before
     * it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        titleLabel.layout(getTitleLabelFrame())
        userNameField.layout(getUserNameFieldFrame())
        passwordField.layout(getPasswordFieldFrame())
        repeatPasswordField.layout(getRepeatPasswordFieldFrame())
    }

    /**
     * Each child is measured here so that onLayout's frame helpers can read its width and height.
     * The screen's own size comes from resolveDefaultSize on the incoming specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        titleLabel.measure(150.dipToPxInt(), 50.dipToPxInt())
        userNameField.measure(250.dipToPxInt(), 50.dipToPxInt())
        passwordField.measure(250.dipToPxInt(), 50.dipToPxInt())
        repeatPasswordField.measure(250.dipToPxInt(), 50.dipToPxInt())
        setMeasuredDimension(resolveDefaultSize(widthMeasureSpec), resolveDefaultSize(heightMeasureSpec))
    }
}
