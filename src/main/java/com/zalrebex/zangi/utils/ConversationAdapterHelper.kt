/*
 * Prepares and caches per-message display data for a conversation list and applies it to row
 * views. prepareMessageText turns emoji markup into a Spanned stored in spannedCache by message
 * id. For text messages it also measures a bubble width into widthCache, and that measurement
 * reads spannedCache for replied-to text, so running it earlier gives different widths.
 * bindContactName and getReplySenderName share contactNames, a number-keyed name cache that
 * bindContactName fills as it resolves senders. The margin and alpha methods read rtlLayout,
 * selectedId and the listener. resolveLocationAddress geocodes on an executor and writes its
 * result back on the UI thread.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Typeface
import android.location.Address
import android.location.Geocoder
import android.os.AsyncTask
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.api.StickerService
import com.zalrebex.zangi.core.enums.ConversationType
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.setMarginEndCompat
import com.zalrebex.zangi.screens.utils.BubbleHelper
import com.zalrebex.zangi.screens.utils.CardHelper
import com.zalrebex.zangi.screens.utils.LayoutHelper
import com.zalrebex.zangi.screens.utils.LetterTileDrawer
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

class ConversationAdapterHelper(private var context: Context) {
    /**
     * -1 means no message is selected; otherwise the alpha methods compare it with message.id,
     * keep that row at 1.0 and dim every other row to 0.4.
     */
    var selectedId: Long = -1
    var listener: MessageListener? = null
    private val tag = ConversationAdapterHelper::class.java.simpleName
    /**
     * Pixel sizes used by measureMessageWidth for the message body and for the time text.
     */
    private val messageTextSize = MainApplication.context.resources.getDimensionPixelSize(R.dimen.conversation_messages_text_size)
    private val dateTextSize = MainApplication.context.resources.getDimensionPixelSize(R.dimen.conversation_date_text_size)
    private var displayMode: ConversationType? = null
    private var ownName: String? = null
    private var rtlLayout = false
    var messages: List<ZangiMessage>? = null
    private val outgoingDateStartPadding = MainApplication.context.resources.getDimensionPixelSize(
            R.dimen.conversation_outgoing_messages_date_left_start_padding)
    private val outgoingDateEndPadding = MainApplication.context.resources.getDimensionPixelSize(
            R.dimen.conversation_outgoing_messages_date_right_end__padding)
    private val minBubbleWidth = UiHelper.dpToPxInt(50)
    /**
     * Every measured width is at least this much. For example, if dpToPxInt(50) gives 100 and the
     * two date paddings are 8 and 12 px, bubbleWidthPadding is 120, even for empty text.
     */
    private val bubbleWidthPadding = minBubbleWidth + outgoingDateStartPadding + outgoingDateEndPadding
    /**
     * Extra inset added only to reply preview widths, on top of bubbleWidthPadding.
     */
    private val replyWidthPadding = UiHelper.dpToPxInt(2) + UiHelper.dpToPxInt(10)
    private val screenSize = UiHelper.getScreenSize()
    /**
     * Integer arithmetic on the smaller screen side: 1080 x 1920 gives 1080 * 72 / 100 = 777 px.
     */
    private val maxContactNameWidth = Math.min(screenSize[0], screenSize[1]) * 72 / 100
    private val resources = MainApplication.context.resources
    /**
     * Keyed by msgId. prepareMessageText and convertSmiles read this map, and only
     * prepareMessageText writes to it; measureMessageWidth reads it for reply text.
     */
    val spannedCache: MutableMap<String, Spanned> = HashMap()
    val widthCache: MutableMap<String, Float> = HashMap()
    /**
     * Keys pass through stripServerDomain in putContactName; bindContactName matches them after
     * removing "+" from both sides.
     */
    private val contactNames = ConcurrentHashMap<String, ColoredContactName>()

    val bubbleHelper = BubbleHelper(context)
    val cardHelper = CardHelper(context)
    val layoutHelper = LayoutHelper(context)

    // Function forms of the members of this class, as Kotlin callers write them.
    @JvmName("bubbleHelperValue") fun getBubbleHelper(): BubbleHelper? = bubbleHelper
    @JvmName("cardHelperValue") fun getCardHelper(): CardHelper? = cardHelper
    @JvmName("layoutHelperValue") fun getLayoutHelper(): LayoutHelper? = layoutHelper
    @JvmName("phonePatternValue") fun getPhonePattern(): Pattern? = phonePattern
    @JvmName("emailPatternValue") fun getEmailPattern(): Pattern? = emailPattern

    interface MessageListener {
        fun onMessageNeedsInfo(message: ZangiMessage)
        fun onLocationResolved()
        fun onHighlightChanged(highlight: Boolean)
    }

    /**
     * Value type of contactNames; only name is read back in this class.
     */
    class ColoredContactName(color: Int, val name: String?)

    /**
     * Before API 17 rtlLayout stays false, so applyMargins always uses plain setMargins there.
     */
    init {
        if (Build.VERSION.SDK_INT >= 17) {
            this.rtlLayout = RtlUtils.isRtl
        }
    }

    private fun setViewAlpha(view: View, alpha: Float) {
        view.alpha = alpha
    }

    // Returns -1 when the width is already cached.
    private fun measureMessageWidth(message: ZangiMessage, date: Long, msgString: Spanned): Float {
        if (!widthCache.containsKey(message.msgId)) {
            val dateString = TimeFormatter.formatTime(date, context)
            val dateSpanned = SpannableString(dateString)
            var width =  measureBubbleWidth(msgString, dateSpanned, messageTextSize.toFloat(), dateTextSize.toFloat(), bubbleWidthPadding, MainApplication.context)
            val replyMessage = message.replyMessage
            if(replyMessage!=null) {
                // Uses the emoji-converted text if the replied message was already prepared;
                // otherwise it uses the raw text.
                val replyText: Spanned = if (spannedCache.containsKey(replyMessage.msgId)) spannedCache[replyMessage.msgId]!! else SpannableString(replyMessage.msg)
                val replyWidth = UiUtils.measureTextWidth(replyText, MainApplication.context.resources.getDimensionPixelSize(R.dimen.text_size_14sp).toFloat(), MainApplication.context) + bubbleWidthPadding + replyWidthPadding
                val title = SpannableString(getReplySenderName(message))
                val titleWidth =
                        UiUtils.measureTextWidth(title, MainApplication.context.resources.getDimensionPixelSize(R.dimen.text_size_14sp).toFloat(), context) + bubbleWidthPadding + replyWidthPadding
                width = Math.max(Math.max(replyWidth, titleWidth).toFloat(), width)
                Logger.debug("trace", "title = $titleWidth")
                Logger.debug("trace", "reply message = $replyWidth")
                Logger.debug("trace", "width =  $width")
            }
            // The !! throws when msgId is null; otherwise this entry makes later calls for the
            // same id skip measuring.
            widthCache[message.msgId!!] = width
            return width
        }
        return -1f
    }

    /**
     * Your own identity gives the "you" string. In a group, the name comes from contactNames keyed
     * by the plus-prefixed number, falling back to the raw sender. In a one-to-one chat it is
     * ownName or the raw sender. A null sender throws.
     */
    private fun getReplySenderName(message: ZangiMessage): String {
        val replyMessage = message.replyMessage
        val number = AppUtils.toPhoneWithPlus(replyMessage?.from)
        val title = if (AppUtils.getIdentityDisplayName() == replyMessage?.from) {
            MainApplication.context.resources.getString(R.string.you)
        } else {
            // The !! throws if there is no current conversation.
            if (ZangiConversationManager.getCurrentConversation()!!.isGroup) {
                if (contactNames.containsKey(number)) {
                    contactNames[number]?.name!!
                } else {
                    replyMessage?.from ?: throw NullPointerException()
                }
            } else {
                ownName ?:
                replyMessage?.from ?: throw NullPointerException()
            }
        }
        return title
    }

    private fun measureBubbleWidth(msgString: Spanned, dateSpanned: Spanned, messageTextSize: Float, senderTextSize: Float, padding: Int, context: Context): Float {
        return (UiUtils.measureTextWidth(msgString, messageTextSize, context) + UiUtils.measureTextWidth(dateSpanned, senderTextSize, context) + padding).toFloat()
    }

    /**
     * Matches one exact manufacturer-plus-model string; applyBubbleLayout uses it to exempt that
     * device from the pre-API-16 margin values.
     */
    private fun isHtcDesire310(): Boolean {
        val myDevice = "${Build.MANUFACTURER} ${Build.MODEL}"
        return myDevice == "htc HTC Desire 310 dual sim"
    }

    /**
     * Only RelativeLayout, LinearLayout and FrameLayout params are changed; null or other params
     * leave the view untouched. In RTL, left becomes the start margin and right the end margin.
     * Reassigning layoutParams makes the view lay itself out again.
     */
    private fun applyMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        if (view.layoutParams != null && view.layoutParams is RelativeLayout.LayoutParams) {
            val params = view.layoutParams as RelativeLayout.LayoutParams
            if (rtlLayout) {
                if (Build.VERSION.SDK_INT >= 17) {
                    params.marginStart = left
                } else {
                    params.leftMargin = left
                }
                params.setMarginEndCompat(right)
                params.topMargin = top
                params.bottomMargin = bottom
            } else {
                params.setMargins(left, top, right, bottom)
            }
            view.layoutParams = params
        } else if (view.layoutParams != null && view.layoutParams is LinearLayout.LayoutParams) {
            val params = view.layoutParams as LinearLayout.LayoutParams
            if (rtlLayout) {
                if (Build.VERSION.SDK_INT >= 17) {
                    params.marginStart = left
                } else {
                    params.leftMargin = left
                }
                params.setMarginEndCompat(right)
                params.topMargin = top
                params.bottomMargin = bottom
            } else {
                params.setMargins(left, top, right, bottom)
            }
            view.layoutParams = params
        } else if (view.layoutParams != null && view.layoutParams is FrameLayout.LayoutParams) {
            val params = view.layoutParams as FrameLayout.LayoutParams
            if (rtlLayout) {
                if (Build.VERSION.SDK_INT >= 17) {
                    params.marginStart = left
                } else {
                    params.leftMargin = left
                }
                params.setMarginEndCompat(right)
                params.topMargin = top
                params.bottomMargin = bottom
            } else {
                params.setMargins(left, top, right, bottom)
            }
            view.layoutParams = params
        }
    }

    /**
     * First looks for a cached name for the sender's number. Without one, it shows the email or
     * number, then tries to resolve a better name and caches it for later rows.
     */
    fun bindContactName(contactNameTextView: TextView, message: ZangiMessage) {
        // A null sender becomes "", and the isNotEmpty check below then skips the cache loop
        // entirely.
        val number = AppUtils.toPhoneWithPlus(message.from) ?: ""
        contactNameTextView.visibility = View.VISIBLE
        contactNameTextView.maxWidth = maxContactNameWidth

        var success = false
        for (key in contactNames.keys) {
            // The match is by the whole number, compared without "+". The first matching key
            // decides, even when its name is empty, because of the break below.
            if (number.isNotEmpty() && key.replace("+", "") == number.replace("+", "")) {
                success = !TextUtils.isEmpty(contactNames[key]?.name)
                if (success) {
                    contactNameTextView.text = contactNames[key]?.name
                    contactNameTextView.setTextColor(contactNameTextView.resources.getColor(R.color.conversation_screen_contact_name_color))
                    contactNameTextView.setTypeface(null, Typeface.BOLD)
                }
                break
            }
        }

        if (!success) {
            var contactName: String? = null

            if (!TextUtils.isEmpty(message.email)) {
                contactNameTextView.text = message.email
            } else {
                contactNameTextView.text = number
            }
            contactNameTextView.setTextColor(contactNameTextView.resources.getColor(R.color.conversation_screen_contact_name_color))
            contactNameTextView.setTypeface(null, Typeface.BOLD)

            // Resolution order is the contact found by number or email, then the engine profile
            // for the number, then the email itself; the first hit is cached.
            val contact = ContactChangeNotifier.findContact(message.from, message.email)
            if (contact != null) {
                val letterTileDrawer = LetterTileDrawer(contactNameTextView.context, false)
                // The color comes from the contact's identifier through LetterTileDrawer; the
                // profile and email branches use the text view's current color instead.
                val colorID = letterTileDrawer.getColor(contact.identifire.toLong())
                contactName = contact.getName()
                putContactName(number, ColoredContactName(colorID, contactName))
            } else {
                val profile = ZangiEngine.getInstance().profileManager.getProfile(number)
                if (profile != null) {
                    contactName = profile.displayName
                    putContactName(number, ColoredContactName(contactNameTextView.currentTextColor, contactName))
                } else if (!TextUtils.isEmpty(message.email)) {
                    contactName = message.email
                    putContactName(number, ColoredContactName(contactNameTextView.currentTextColor, contactName))
                }
            }

            // This second put replaces any entry stored just above, so the cached color ends up as
            // the view's current text color in every branch that found a name.
            if (!TextUtils.isEmpty(contactName)) {
                contactNameTextView.text = contactName
                putContactName(number, ColoredContactName(contactNameTextView.currentTextColor, contactName))
                contactNameTextView.setTextColor(contactNameTextView.resources.getColor(R.color.conversation_screen_contact_name_color))
            }
        }
    }

    /**
     * Text messages use msg and image or video messages use fileDescription; other types get no
     * text. Conversion only happens when the message has info, hasSmile is 1, the text is
     * non-empty and no cached entry exists yet.
     */
    fun prepareMessageText(message: ZangiMessage?) {
        message ?: return
        var textToMeasure: String? = null
        var isTextMessage = false
        message.messageType?.let {
            when (message.messageType) {
                MessageType.text -> {
                    textToMeasure = message.msg
                    isTextMessage = true
                }
                MessageType.image, MessageType.video -> {
                    textToMeasure = message.fileDescription
                    isTextMessage = false
                }
                else -> textToMeasure = null
            }
        }

        // The listener may attach info synchronously; the next line re-reads it and stops only if
        // it is still missing.
        if (message.zangiMessageInfo == null) {
            listener?.onMessageNeedsInfo(message)
        }

        message.zangiMessageInfo ?: return

        if (message.zangiMessageInfo?.hasSmile != 1 || TextUtils.isEmpty(textToMeasure)) return

        if (spannedCache.containsKey(message.msgId)) {
            return
        }

        val builder = StringBuilder()
        SmileGetterItem.parseEmojisResult(textToMeasure!!, builder)

        // SmileGetterItem acts as the image getter, so emoji markup in the built string becomes
        // image spans. The following call replaces them with centered ones.
        val spanned = Html.fromHtml(builder.toString(), SmileGetterItem(MainApplication.context.resources, false), null)

        UiUtils.replaceImageSpansWithCentered(builder, spanned)

        spannedCache[message.msgId!!] = spanned

        // Width is measured only for text messages whose stored width is -1. measureMessageWidth
        // itself does nothing if widthCache already holds this id.
        if (isTextMessage && (message.zangiMessageInfo == null || message.zangiMessageInfo?.width == -1)) {
            measureMessageWidth(message, message.time, spanned)
        }
    }

    /**
     * When isConsecutiveMessage is true, the avatar and small bubble are shown and the main card
     * gets a 7dp start margin (5dp below API 16, except on the matched device). Otherwise both are
     * hidden and the card is inset 46dp, or 53dp in RTL on API 16 and above.
     */
    fun applyBubbleLayout(message: ZangiMessage, holder: ConversationAdapter.MessageHolder, position: Int, isConsecutiveMessage: Boolean) {
        if (isConsecutiveMessage) {
            holder.contactAvatar!!.visibility = View.VISIBLE
            holder.smallBubble!!.visibility = View.VISIBLE
            holder.contactAvatar!!.loadAvatar(message.from, false)
            applyMargins(holder.cardRelative, 0, UiHelper.dpToPxInt(1), 0, UiHelper.dpToPxInt(4))
            if (Build.VERSION.SDK_INT < 16 && !isHtcDesire310()) {
                applyMargins(holder.mainCard, UiHelper.dpToPxInt(5), 0, 0, UiHelper.dpToPxInt(4))
            } else {
                applyMargins(holder.mainCard, UiHelper.dpToPxInt(7), 0, 0, UiHelper.dpToPxInt(4))
            }
        } else {
            holder.contactAvatar!!.visibility = View.GONE
            holder.smallBubble!!.visibility = View.GONE
            applyMargins(holder.mainCard, 0, UiHelper.dpToPxInt(1), 0, UiHelper.dpToPxInt(1))
            if (Build.VERSION.SDK_INT < 16 && !isHtcDesire310()) {
                applyMargins(holder.cardRelative, UiHelper.dpToPxInt(46), 0, 0, 0)
            } else {
                if (rtlLayout) {
                    applyMargins(holder.cardRelative, UiHelper.dpToPxInt(53), 0, 0, 0)
                } else {
                    applyMargins(holder.cardRelative, UiHelper.dpToPxInt(46), 0, 0, 0)
                }
            }
        }

        // Adds 6dp above the cloud when the previous row is outgoing; position 0 never gets it.
        // messages must be set before this runs.
        if (position >=1 && messages!!.size > 1 && !messages!!.get(position - 1).isIncoming) {
            applyMargins(holder.cloudLayout, 0, UiHelper.dpToPxInt(6), 0, 0)
        } else {
            applyMargins(holder.cloudLayout, 0, 0, 0, 0)
        }
    }

    /**
     * msgInfo holds latitude and longitude split at the first "*": "40.1*44.5" gives 40.1 and
     * 44.5. Geocoding runs off the main thread, and only the view update is posted back.
     */
    fun resolveLocationAddress(textView: TextView, zangiMessage: ZangiMessage) {
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                var xy: String? = zangiMessage.msgInfo
                if (xy != null && xy.length != 0) {
                    val locationGecoder = Geocoder(context, Locale.getDefault())
                    val latitude = xy.substring(0, xy.indexOf("*")).toDouble()
                    val longitude = xy.substring(xy.indexOf("*") + 1).toDouble()
                    // An IOException is logged and treated the same as finding no address.
                    val addresses: List<Address>? = try {
                        locationGecoder.getFromLocation(latitude, longitude, 1)
                    } catch (e: IOException) {
                        Logger.error(tag, "detect location adress IOException: $e")
                        e.printStackTrace()
                        null
                    }

                    // Views and the listener are touched only inside this UI-thread runnable.
                    BaseZangiFragment.getScreenService().runOnUi(Runnable {
                        if (addresses == null || addresses.isEmpty()) {
                            return@Runnable
                        }

                        val address = addresses[0]
                        val sb = StringBuilder("")
                        sb.append(address.getAddressLine(0) ?: address.thoroughfare).append(" ")
                        val foo = sb.toString()
                        if (foo != "null ") {
                            val btArray = zangiMessage.msgInfo

                            // On success the address is shown, replaces message.msg, is saved
                            // through updateMessage and reported to the listener.
                            if (btArray!!.length > 1) {
                                textView.visibility = View.VISIBLE
                                textView.text = foo
                                zangiMessage.msg = foo
                                BaseZangiFragment.getServiceHandler().updateMessage(zangiMessage)
                                listener?.onLocationResolved()
                            }
                        }
                    })
                }
                return null
            }
        }.executeOnExecutor(MainApplication.mainExecutor)
    }

    fun getStickerService(): StickerService {
        return ZangiEngine.getInstance().zangiStickerService
    }

    /**
     * On a cache hit it returns the cached Spanned. On a miss it converts the text without storing
     * it, and returns the plain text when parseEmojisResult reports no emoji.
     */
    fun convertSmiles(messageId: String, text: String): CharSequence {
        return if (!spannedCache.containsKey(messageId)) {
            val fullText = StringBuilder()
            if (SmileGetterItem.parseEmojisResult(text, fullText)) {
                val smiley = Html.fromHtml(fullText.toString(), SmileGetterItem(resources, false), null)
                UiUtils.replaceImageSpansWithCentered(fullText, smiley)
                smiley
            } else {
                text
            }
        } else {
            // A cached entry comes back with its spans intact.
            spannedCache[messageId] ?: text
        }

    }

    /**
     * Null, empty and "none" keys are ignored; a later put for the same stripped key overwrites
     * the earlier entry.
     */
    fun putContactName(numberAsKey: String, coloredContactName: ColoredContactName) {
        val key = AppUtils.stripServerDomain(numberAsKey)
        if (key != null && !TextUtils.isEmpty(key) && key != "none") {
            contactNames[key] = coloredContactName
        }
    }

    /**
     * Incoming rows change cardRelative and outgoing rows change cloudLayout, along with the
     * avatar and group text. DATE mode keeps everything opaque without calling the listener.
     * Otherwise every bound row reports onHighlightChanged, false with no selection and true with
     * one.
     */
    fun applySelectionAlpha(message: ZangiMessage, holder: ConversationAdapter.MessageHolder?) {
        holder ?: return
        val targetView = if (message.isIncoming) holder.cardRelative else holder.cloudLayout
        if (displayMode == ConversationType.DATE) {
            setViewAlpha(targetView!!, 1.0f)
            holder.contactAvatar?.let { avatarImage -> setViewAlpha(avatarImage, 1.0f) }
            holder.groupText?.let { groupText -> setViewAlpha(groupText, 1.0f) }
            return
        }

        if (selectedId == -1L) {
            setViewAlpha(targetView!!, 1.0f)
            holder.contactAvatar?.let { avatarImage -> setViewAlpha(avatarImage, 1.0f) }
            holder.groupText?.let { groupText -> setViewAlpha(groupText, 1.0f) }
            listener?.onHighlightChanged(false)
        } else {
            if (selectedId == message.id) {
                setViewAlpha(targetView!!, 1.0f)
                holder.contactAvatar?.let { avatarImage -> setViewAlpha(avatarImage, 1.0f) }
                holder.groupText?.let { groupText -> setViewAlpha(groupText, 1.0f) }
            } else {
                setViewAlpha(targetView!!, 0.4f)
                holder.contactAvatar?.let { avatarImage -> setViewAlpha(avatarImage, 0.4f) }
                holder.groupText?.let { groupText -> setViewAlpha(groupText, 0.4f) }
            }
            listener?.onHighlightChanged(true)
        }
    }

    /**
     * Same rules as applySelectionAlpha but applied to the whole item view, and alpha is written
     * only when it differs.
     */
    fun applyItemAlpha(message: ZangiMessage, baseView: ConversationItemView) {
        if (displayMode == ConversationType.DATE) {
            baseView.alpha = 1.0f
            return
        }

        if (selectedId == -1L) {
            baseView.alpha = 1.0f
            listener?.onHighlightChanged(false)
        } else {
            if (selectedId == message.id) {
                if (baseView.alpha != 1.0f) {
                    baseView.alpha = 1.0f
                }
            } else {
                if (baseView.alpha != 0.4f) {
                    baseView.alpha = 0.4f
                }
            }
            listener?.onHighlightChanged(true)
        }
    }

    fun setScreen(screen: ConversationScreen) {
    }

    /**
     * Read once when the helper is built; defaults to true when the preference is absent.
     */
    val gifAutoplay: Boolean? = MainApplication.context.getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true)

    /**
     * Matches 9 to 20 digits, optionally after "+". Not anchored, so find() can locate a number
     * inside longer text.
     */
    val phonePattern: Pattern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))")
    /**
     * Anchored to the whole input and case-insensitive; the final label must be 2 to 6 letters.
     */
    val emailPattern: Pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE)
}
