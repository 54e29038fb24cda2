/*
 * Shows the top-up page, whose URL comes from ZangiWrapper, in a web view and sends a credentials
 * header with each load. onViewCreated sets up the refresh layout, the toolbar title and the web
 * view, then starts the first load. All child lookups go through findCachedViewById, whose map is
 * emptied in onDestroyView so a recreated view is searched afresh. The web view client shows the
 * refresh spinner from page start to finish and sends any URL containing "status=0" back to the
 * top-up page.
 */
package com.zalrebex.zangi

import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.nio.charset.Charset

class PayPalWebViewFragment : Fragment() {

    /**
     * Maps view ids to looked-up children; it is created on first lookup and cleared, not dropped,
     * when the view is destroyed.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Built on first access, which is the load at the end of onViewCreated, and reused for every
     * later top-up load by this fragment instance.
     */
    private val additionalHttpHeaders: Map<String, String> by lazy(AuthHeadersProvider)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pay_pal_web_view_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the spinner color and toolbar title need a context; the refresh listener and web
        // view setup below run either way.
        if (context != null) {
            val swipeLayout = findCachedViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout?
            swipeLayout?.setColorSchemeColors(ContextCompat.getColor(context!!, R.color.app_main_color))

            val toolbar = activity?.findViewById<View>(R.id.toolbar) as Toolbar?
            toolbar?.title = context?.getString(R.string.learn_how)
        }

        (findCachedViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout?)?.setOnRefreshListener {
            (findCachedViewById(R.id.payPalWebView) as WebView).reload()
        }

        (findCachedViewById(R.id.payPalWebView) as WebView).settings.javaScriptEnabled = true
        (findCachedViewById(R.id.payPalWebView) as WebView).settings.builtInZoomControls = true
        (findCachedViewById(R.id.payPalWebView) as WebView).settings.displayZoomControls = false
        (findCachedViewById(R.id.payPalWebView) as WebView).webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // A URL carrying "status=0" triggers a fresh load of the top-up page with the
                // header, and default start handling is skipped for it; the spinner is shown in
                // both cases.
                if (url != null && url.contains("status=0")) {
                    (findCachedViewById(R.id.payPalWebView) as WebView).loadUrl(ZangiWrapper.getUrlByType(ApiEndpoint.WEB_TOPUP.ordinal), additionalHttpHeaders)
                } else {
                    super.onPageStarted(view, url, favicon)
                }
                (findCachedViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout?)?.isRefreshing = true
            }

            override fun onPageFinished(view: WebView, url: String) {
               (findCachedViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout?)?.isRefreshing = false
            }
        }

        (findCachedViewById(R.id.payPalWebView) as WebView).loadUrl(ZangiWrapper.getUrlByType(ApiEndpoint.WEB_TOPUP.ordinal), additionalHttpHeaders)
    }

    fun clearFindViewByIdCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearFindViewByIdCache()
    }

    // Looks up a child of the fragment's view once and remembers it until the view is destroyed.
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A null entry counts as a miss, so an id that was not found is searched again on each
        // call.
        var cachedView = viewCache!![id]
        if (cachedView == null) {
            // Before onCreateView or after the view is gone, nothing is looked up or cached.
            val rootView = view ?: return null
            cachedView = rootView.findViewById(id)
            viewCache!![id] = cachedView
        }
        return cachedView
    }

    // Supplies the Base64-encoded "username:password" credentials header for the top-up page.
    private object AuthHeadersProvider: ()->Map<String, String> {
        override fun invoke(): Map<String, String> {
            val options = ZangiEngine.getInstance().configurationService
            val identityUsername = options.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null)
            val identityPassword = options.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null)
            // If either value is missing or empty, the header value is empty; otherwise user "a"
            // and password "b" give Base64 of "a:b", "YTpi", with no line breaks.
            val credentials = if (TextUtils.isEmpty(identityUsername) || TextUtils.isEmpty(identityPassword)) ""
            else Base64.encodeToString("$identityUsername:$identityPassword".toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)

            return mapOf("credentials" to credentials)
        }
    }
}
