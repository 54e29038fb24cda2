package com.zalrebex.zangi.addcontact

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.managers.ContactsNativeManager
import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.zalrebex.zangi.dipToPxInt

/**
 * RecyclerView adapter for the contact's email rows, over the form's own list: a typed address is
 * written back into its item. Clicks are reported through ItemClickListener and labels use
 * ContactsNativeManager.LabelType.
 */
class ContactsAdapter(private val items: ArrayList<ContactEmail>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var listener: ItemClickListener? = null

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A row of delete button, label and address field. The field's tag holds the bound position,
     * so its text goes back into that item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val row = LinearLayout(context)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.resources.getDimensionPixelOffset(R.dimen.add_contact_adapters_list_item_size))
        row.gravity = Gravity.CENTER_VERTICAL

        val deleteButton = ImageView(context)
        deleteButton.id = R.id.email_adapter_delete_button
        deleteButton.setImageResource(R.drawable.ic_remove_contact_item)
        row.addView(deleteButton, LinearLayout.LayoutParams(dipToPxInt(24), dipToPxInt(24)))

        val label = TextView(context)
        label.id = R.id.email_adapter_tv_label
        label.isSingleLine = true
        label.textSize = 16f
        label.setPadding(dipToPxInt(6), 0, 0, 0)
        // 6dp gap + 120dp label, so the field starts where a number row's field does
        row.addView(label, LinearLayout.LayoutParams(dipToPxInt(126), ViewGroup.LayoutParams.WRAP_CONTENT))

        val inputField = EditText(context)
        inputField.hint = context.getString(R.string.email)
        inputField.textSize = 18f
        inputField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        inputField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val position = inputField.tag as? Int ?: return
                items[position] = ContactEmail(s.toString(), items[position].label, items[position].isZangi)
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        row.addView(inputField, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return object : RecyclerView.ViewHolder(row) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = holder.itemView as ViewGroup
        val deleteButton = row.getChildAt(0)
        val label = row.getChildAt(1) as TextView
        val inputField = row.getChildAt(2) as EditText
        // The tag moves to the new position before setText, so the text set here goes back into
        // this row's own item.
        inputField.tag = position
        inputField.setText(items[position].email)
        label.text = items[position].label

        deleteButton.setOnClickListener {
            listener?.onClick(position, deleteButton)
        }

        label.setOnClickListener {
            listener?.onClick(position, label)
        }
    }

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        listener = itemClickListener
    }

    fun removeItem(index: Int) {
        items.removeAt(index)
        notifyDataSetChanged()
    }

    fun setLabelType(pos: Int, lType: ContactsNativeManager.LabelType) {
        // The item stores the localized label text, not the enum value.
        items[pos] = ContactEmail(items[pos].email, ContactsNativeManager.LabelType.getLocalizationStringByType(lType), items[pos].isZangi)
        notifyItemChanged(pos)
    }

}
