package com.zalrebex.zangi.screens.settings.extra

import android.Manifest
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.facebook.LoginActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.host.facebook.FacebookStandIn
import com.zalrebex.zangi.host.facebook.ShadowFacebookRequest
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.photo.PhotoSteps
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** My account, "log in with Facebook": the name of the Facebook account signed in fills the name fields, and saved it reaches the back end; its picture becomes my photo on the back end. */
@RunWith(RobolectricTestRunner::class)
// the JDK's TLS, which the sign-in service's stand-in serves, fails to start beside Conscrypt
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = [ShadowFacebookRequest::class], instrumentedPackages = ["com.facebook"])
class FacebookNameTest {

    @Test
    fun theFacebookNameAndPhotoFillMyAccount() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_fb", "Ann", "Lee")
        // The Facebook calls below run with the network permission granted on the shadow
        // application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        // The id "1001" ties the profile to the picture set next, so both belong to the same
        // signed-in Facebook account.
        FacebookStandIn.setProfile("1001", "Dora Vale")
        FacebookStandIn.setPicture("1001", PhotoSteps.photo(File(RuntimeEnvironment.getApplication().cacheDir, "fb.jpg"), Color.GREEN).readBytes())
        // Tab 3 is the More tab here; ScreenTabMore is looked up among the home fragments right
        // after.
        HomeActivity.tabLayout.getTabAt(3)!!.select()
        SignedInApp.settle()
        home.supportFragmentManager.fragments.first { it is ScreenTabMore }.requireView().findViewById<View>(R.id.my_accaunt).performClick()
        // The tap only records the intent; launch builds and starts the account activity from it.
        val account = SignedInApp.launch<FragmentActivity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        SignedInApp.settle()

        account.findViewById<View>(R.id.login_with_facebook_original_button).performClick()
        // Taking the for-result record keeps the request's intent, which receiveResult needs below
        // to route the answer back.
        val toSignIn = shadowOf(account).nextStartedActivityForResult
        val started = Robolectric.buildActivity(LoginActivity::class.java, toSignIn.intent)
        // started for a result: Android tells the sign-in screen which app called it
        shadowOf(started.get()).setCallingPackage(account.packageName)
        // setup takes the activity through create, start and resume, which opens the SDK's dialog
        // with the sign-in page.
        val signIn = started.setup().get()
        SignedInApp.settle()
        // the sign-in page opened in the SDK's dialog answers as the user signs in there
        val page = find(ShadowDialog.getLatestDialog().window!!.decorView) { it is WebView } as WebView
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, FacebookStandIn.signIn(shadowOf(page).lastLoadedUrl))
        SignedInApp.settle()
        // Passing the original request intent lets the account screen match this result to the
        // request it made.
        shadowOf(account).receiveResult(toSignIn.intent, shadowOf(signIn).resultCode, shadowOf(signIn).resultIntent)
        SignedInApp.settle()
        val first = account.findViewById<EditText>(R.id.edit_first_name)
        // The names arrive only after a profile fetch, so this wait gets a larger bound than the
        // default.
        SignedInApp.settleUntil(20_000) { first.text.toString() == "Dora" }
        assertEquals("Dora", first.text.toString())
        assertEquals("Vale", account.findViewById<EditText>(R.id.edit_last_name).text.toString())

        account.findViewById<View>(R.id.account_id).performClick()
        account.findViewById<View>(R.id.account_id).performClick()
        SignedInApp.settle()
        // The back end's profile map is keyed by field; only the first name is checked here.
        assertEquals("Dora", BackendServer.profile(EngineStandIn.appAccount())["firstName"])
        // The identity display name is the folder of the stored profile image's path.
        val number = AppUtils.getIdentityDisplayName()!!
        // Returns null until a file exists under that path, so the wait below keeps looping until
        // the stored image reads as green.
        fun uploaded() = BackendServer.storedFile("elloprofile", "$number/image")?.let { PhotoSteps.middleColor(it) }
        SignedInApp.settleUntil { uploaded() == Color.GREEN }
        assertEquals(Color.GREEN, uploaded())
    }
}
