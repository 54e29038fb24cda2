/*
 * Builds the whole tab in code as a vertical stack: a header RelativeLayout, a hidden progress row
 * and a weighted RecyclerView. Only the avatar and the recycler have getters. The header, the
 * account texts and the progress row get resource ids, so other code reaches them with
 * findViewById, for example to show the progress row. The recycler gets a linear layout manager
 * here, but no adapter.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * The "more" tab: the account header (avatar, name, id), a log-upload progress row that starts
 * hidden, and the list of settings entries.
 */
class ScreenTabMoreItem(context: Context) : LinearLayout(context) {
    private val userAvatarImageView = ImageView(context)
    private val screenRecycler = RecyclerView(context)

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        val accountLayout = RelativeLayout(context)
        accountLayout.id = R.id.my_accaunt
        accountLayout.setPadding(16.dipToPxInt(), 12.dipToPxInt(), 16.dipToPxInt(), 12.dipToPxInt())
        // RelativeLayout rules refer to siblings by id, so the avatar needs an id before the
        // END_OF rule below uses it.
        userAvatarImageView.id = View.generateViewId()
        userAvatarImageView.setImageResource(R.drawable.ic_default_contact_avatar)
        accountLayout.addView(userAvatarImageView, RelativeLayout.LayoutParams(64.dipToPxInt(), 64.dipToPxInt()))

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        val accountView = TextView(context)
        accountView.id = R.id.account
        accountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        val accountIdView = TextView(context)
        accountIdView.id = R.id.account_id
        texts.addView(accountView)
        texts.addView(accountIdView)
        val textsParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // Places the text column after the avatar, 16dp away, and centres it vertically in the
        // header.
        textsParams.addRule(RelativeLayout.END_OF, userAvatarImageView.id)
        textsParams.addRule(RelativeLayout.CENTER_VERTICAL)
        textsParams.marginStart = 16.dipToPxInt()
        accountLayout.addView(texts, textsParams)
        addView(accountLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val logUploadProgress = LinearLayout(context)
        logUploadProgress.id = R.id.log_upload_progress
        logUploadProgress.gravity = Gravity.CENTER
        // GONE rather than INVISIBLE, so the hidden row takes no space until it is shown.
        logUploadProgress.visibility = View.GONE
        logUploadProgress.addView(ProgressBar(context))
        addView(logUploadProgress, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        screenRecycler.layoutManager = LinearLayoutManager(context)
        // Height 0 with weight 1 gives the list all the height left below the header and progress
        // row, so it scrolls inside the tab.
        addView(screenRecycler, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun getUserAvatarImageView(): ImageView = userAvatarImageView

    fun getScreenRecycler(): RecyclerView = screenRecycler
}
