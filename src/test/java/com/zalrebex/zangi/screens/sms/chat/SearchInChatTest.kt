/*
 * Searches a chat for text that matches two messages far apart. It checks that the search arrows
 * move between the two matches, and that a word found in no message shows the no-results toast.
 * The shown lambda lays the chat list out at 1080 by 300 pixels on every call and returns the
 * visible message texts that start with red. This tells the test which match is in view.
 */
package com.zalrebex.zangi.screens.sms.chat

import android.view.View
import android.widget.EditText
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.bottomPanel.BottomSearchView
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.sms.ChatMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchInChatTest : ChatMessaging() {
    @Test
    fun nextAndPreviousMoveBetweenTheMatches() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_finder")
        val bob = "37455002201"
        // There are twenty-two texts: red apple, ten fillers, red cherry, then ten more fillers.
        // With this layout, only one match is expected in the 300-pixel list at a time.
        val texts = listOf("red apple") + (1..10).map { "filler $it" } + "red cherry" + (11..20).map { "filler $it" }
        others(bob to texts[0])
        texts.drop(1).forEach { EngineStandIn.sendText(bob, EngineStandIn.appAccount(), it) }
        chatRow(chatList(home), bob).performClick()
        SignedInApp.settle()
        val screen = chat(home)
        SignedInApp.settleUntil { screen.adapter!!.getMessages().size == texts.size }

        val title = views(screen.requireView()).filterIsInstance<ConversationTitleView>().single()
        // This title menu action brings up the search field, which the next line finds as the
        // title's only EditText.
        title.menu.performIdentifierAction(3, 0)
        views(title).filterIsInstance<EditText>().single().setText("red")
        SignedInApp.settle()
        val list = screen.getConversationScreen2()!!.recyclerView
        val shown = {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY)); list.layout(0, 0, 1080, 300)
            (0 until list.childCount).mapNotNull { (list.getChildAt(it) as? ConversationItemView)?.message?.msg }.filter { it.startsWith("red") }
        }
        val arrows = views(screen.bottomSheet!!).filterIsInstance<BottomSearchView>().single()
        // Right after the query is typed, the view shows the later match, red cherry.
        assertEquals(listOf("red cherry"), shown())
        arrows.getChildAt(2).performClick() // up: the match before
        SignedInApp.settle()
        assertEquals(listOf("red apple"), shown())
        arrows.getChildAt(3).performClick() // down: the match after
        SignedInApp.settle()
        assertEquals(listOf("red cherry"), shown())

        views(title).filterIsInstance<EditText>().single().setText("zebra") // in no message
        SignedInApp.settle()
        assertEquals(home.getString(R.string.no_results), ShadowToast.getTextOfLatestToast())
    }
}
