/*
 * Builds an auto-download settings page in code as a RelativeLayout with four children: an
 * auto-save row with a switch, a title text, a five-step seek bar and a description. They stack
 * vertically through BELOW rules, and each rule points at the id that an earlier builder assigned.
 * The switch starts from the "AUSTOSAVE_SETTINGS" boolean in ZangiEngine's configuration service
 * and writes every toggle back to it. Seek bar moves are not stored here: they go to the delegate
 * as a step index from 0 to 4, not as a byte count.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dipToPxInt

/**
 * Lint's view-constructor check is suppressed because this view takes extra constructor arguments,
 * so it can only be created in code and never inflated from XML.
 */
@SuppressLint("ViewConstructor")
class AutoLoadFragmentView(context: Context?, private val seekBarProgress: Int, private val delegate: OnFileSizeSelectedListener) : RelativeLayout(context) {

    private var seekBar: CustomSeekBar? = null
    private var autusaveToGallery: RelativeLayout? = null
    private var autusaveToGallerySwitch: SwitchCompat? = null
    private var tvDescription: TextView? = null
    private var tvFileSize: TextView? = null

    /**
     * Each builder assigns the id that the next one uses in a BELOW rule, so the ids must stay in
     * step with those rules.
     */
    init {
        this.layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
        )
        this.setBackgroundResource(R.color.background_color)
        createAutoSaveToGallery()
        createTvFileSize()
        createSeekBar()
        createTvDescription()
    }

    private fun createAutoSaveToGallery() {
        autusaveToGallery = RelativeLayout(context)
        autusaveToGallery?.id = R.id.autosave_container
        var rl = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        autusaveToGallery?.layoutParams = rl
        // Padding on the row, not margins, keeps the ripple background covering the whole row
        // width.
        autusaveToGallery?.setPadding(resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin), resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin), resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin), resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin))
        autusaveToGallery?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        var tvAutoSave = TextView(context)
        tvAutoSave.text = resources.getString(R.string.autosave_to_gallery)
        tvAutoSave.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black_text_color))
        tvAutoSave.textSize = 16f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The 50dp end padding keeps long label text from running under the switch, which sits
            // at the parent's end.
            tvAutoSave.setPaddingRelative(0, 0, dipToPxInt(50), 0)
        } else {
            tvAutoSave.setPadding(0, 0, dipToPxInt(50), 0)
        }
        autusaveToGallery?.addView(tvAutoSave)
        autusaveToGallerySwitch = SwitchCompat(context)
        autusaveToGallerySwitch?.id = R.id.autosave_check_box
        rl = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // ALIGN_PARENT_END is used on newer APIs so the switch follows right-to-left layouts;
        // older versions pin it to the right edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rl.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        rl.addRule(RelativeLayout.CENTER_VERTICAL)
        autusaveToGallerySwitch?.layoutParams = rl
        val mEngine = ZangiEngine.getInstance()
        // Reads false when the key has never been written, so auto-save is off by default.
        val isAutoSaveToGallery = mEngine.configurationService.getBoolean("AUSTOSAVE_SETTINGS", false)
        autusaveToGallerySwitch?.isChecked = isAutoSaveToGallery

        // The listener is attached only after isChecked is set, so restoring the stored value does
        // not write it straight back.
        autusaveToGallerySwitch?.setOnCheckedChangeListener(AutoSaveCheckedListener)

        autusaveToGallery?.addView(autusaveToGallerySwitch)

        this.addView(autusaveToGallery)
    }

    private fun createSeekBar() {
        // Falls back to the application context for the localized "any" label if this view's
        // context is null.
        val any = (context ?: MainApplication.getMainContext()).getString(R.string.any_text)
        // Label positions match progress values: progress 0 is "10mb" and progress 4 is the "any"
        // entry.
        val listText = arrayOf("10mb", "50mb", "100mb", "250mb", any)
        seekBar = CustomSeekBar(context, listText)
        seekBar?.id = R.id.seek_bar
        val size = dipToPxInt(76)
        val rl = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                size
        )
        rl.addRule(RelativeLayout.BELOW, R.id.title_id)
        rl.topMargin = dipToPxInt(18)
        rl.bottomMargin = dipToPxInt(18)
        seekBar?.layoutParams = rl
        seekBar?.setBackgroundResource(R.color.color_white)
        // Max 4 gives five stops, one for each entry in listText.
        seekBar?.max = 4
        // The initial progress is applied before the change listener exists, so the delegate is
        // not called for the starting value.
        seekBar?.progress = seekBarProgress
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Every change is forwarded, programmatic or not, as the raw index; dragging to
                // the third stop sends 2, not 100.
                delegate.onFileSizeSelected(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
        this.addView(seekBar)
    }

    private fun createTvDescription() {
        tvDescription = TextView(context)
        val rl = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        rl.leftMargin = dipToPxInt(18)
        rl.rightMargin = dipToPxInt(18)
        // Places the description under the seek bar through the id set in createSeekBar.
        rl.addRule(RelativeLayout.BELOW, R.id.seek_bar)
        tvDescription?.layoutParams = rl
        tvDescription?.textSize = 16f
        tvDescription?.text = MainApplication.getMainContext().getString(R.string.selcted_maximum_file_size)
        this.addView(tvDescription)
    }

    private fun createTvFileSize() {
        tvFileSize = TextView(context)
        tvFileSize?.id = R.id.title_id
        val rl = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // Anchors the title under the auto-save row through the container id set in
        // createAutoSaveToGallery.
        rl.addRule(RelativeLayout.BELOW, R.id.autosave_container)
        rl.leftMargin = dipToPxInt(18)
        rl.rightMargin = dipToPxInt(18)
        tvFileSize?.layoutParams = rl
        tvFileSize?.textSize = 16f
        tvFileSize?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        tvFileSize?.text = MainApplication.getMainContext().getString(R.string.seek_bar_dialog_title)
        this.addView(tvFileSize)
    }

    /**
     * Implementers receive the step index from 0 to max, not a size in bytes.
     */
    interface OnFileSizeSelectedListener {
        fun onFileSizeSelected(fileSize: Int)
    }

    /**
     * A singleton object holds no reference to the view or Activity; each toggle writes the
     * switch's new state directly to configuration.
     */
    private object AutoSaveCheckedListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            val mEngine = ZangiEngine.getInstance()
            mEngine.configurationService.putBoolean("AUSTOSAVE_SETTINGS", isChecked)
        }
    }
}
