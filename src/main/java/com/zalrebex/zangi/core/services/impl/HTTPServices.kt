/*
 * Sends the app's sign-in, account, service, virtual-network and rate requests through one shared
 * Retrofit client and hands each reply to the caller's callback. On first use, the init block
 * reads the identity number, the stored token, the prefix and the v4 link. It then calls
 * createRetrofit, which builds an OkHttp client with fixed timeouts and an interceptor and binds a
 * Retrofit instance to HTTPServicesApi. Each request method only forwards its arguments, usually
 * with the prefix as a path value, and enqueues the call, so results arrive asynchronously. The
 * interceptor adds the current header fields to every outgoing request, and refresh re-reads the
 * number and token and rebuilds the client.
 */
package com.zalrebex.zangi.core.services.impl

import android.os.Build
import android.text.TextUtils

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.model.http.CountriesRateResponse
import com.zalrebex.zangi.core.model.http.CountryRateResponse
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse
import com.zalrebex.zangi.core.model.http.LeaveVirtualNetwork
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.CreditListInoItem
import com.zalrebex.zangi.core.utils.PaidListInfoItem
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.google.gson.internal.LinkedTreeMap

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import java.net.SocketTimeoutException
import java.security.KeyStore
import java.util.Arrays
import java.util.concurrent.TimeUnit

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * As a Kotlin object, the init block runs on first access to any member, so ZangiEngine, AppUtils
 * and ZangiWrapper must already be usable at that point; every caller shares the state below.
 */
object HTTPServices {

    /**
     * createRetrofit replaces all four together; the request methods go through httpServicesApi,
     * which is bound to the client built most recently.
     */
    private lateinit var httpServicesApi: HTTPServicesApi
    private lateinit var retrofit: Retrofit
    private lateinit var httpClient: OkHttpClient
    private lateinit var httpClientBuilder: OkHttpClient.Builder

    /**
     * These hold the x-access-* header values. onIntercept reads them on every request rather than
     * capturing them once, so reassigning them changes the headers of later requests.
     */
    private lateinit var XAccessPrefix: String
    private lateinit var XAccessNumber: String
    private lateinit var XAccessToken: String

    /**
     * Passed as the {link} path value of the virtual-network calls; only init sets it, so refresh
     * re-reads neither it nor the prefix.
     */
    private lateinit var v4Link: String

    init {
        // A null display name becomes "", which makes onIntercept leave out the x-access-number
        // header.
        XAccessNumber = AppUtils.getIdentityDisplayName() ?: ""
        // When the preference key is absent, the default "" likewise leaves the x-access-token
        // header out.
        XAccessToken = ZangiEngine.getInstance().sharedPreferenceService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")

        XAccessPrefix = ZangiWrapper.getUrlByType(ApiEndpoint.PREFIX.ordinal)
        v4Link = ZangiWrapper.getUrlByType(ApiEndpoint.SERVICES_V4_LINK.ordinal)

        // Runs after the fields are assigned, so the first request already has values for its
        // headers.
        createRetrofit()
    }

    /**
     * A new builder is made on each call, so a rebuild from refresh does not add a second
     * interceptor to an old builder.
     */
    private fun createRetrofit() {
        httpClientBuilder = OkHttpClient.Builder()
        // OkHttp fails the call after one minute trying to connect, 30 seconds without read
        // progress or 15 seconds without write progress.
        httpClientBuilder.connectTimeout(1, TimeUnit.MINUTES)
        httpClientBuilder.readTimeout(30, TimeUnit.SECONDS)
        httpClientBuilder.writeTimeout(15, TimeUnit.SECONDS)
        // As an application interceptor it runs once per call, before OkHttp's own redirect and
        // retry handling.
        httpClientBuilder.addInterceptor(HTTPServicesInterceptor)

        // API 16..21: use TLSSocketFactory together with the platform's default trust manager
        if (Build.VERSION.SDK_INT > 15 && Build.VERSION.SDK_INT < 22) {
            // Initialising with a null KeyStore fills the factory from the platform's default
            // trust store.
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            try {
                trustManagerFactory.init(null as KeyStore?)
                val trustManagers = trustManagerFactory.trustManagers
                // OkHttp's sslSocketFactory needs the trust manager that goes with the factory, so
                // anything other than exactly one X509TrustManager is rejected; the throw lands in
                // the catch below.
                if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                    throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
                }
                val trustManager = trustManagers[0] as X509TrustManager
                httpClientBuilder.sslSocketFactory(TLSSocketFactory(), trustManager)
                httpClient = httpClientBuilder.build()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                httpClient = httpClientBuilder.build()
            }

        } else {
            httpClient = httpClientBuilder.build()
        }

        // Paths in HTTPServicesApi that start with "/" resolve against the host of this base URL
        // and drop its path, while relative ones are appended to it.
        retrofit = Retrofit.Builder()
                .baseUrl(ZangiWrapper.getUrlByType(ApiEndpoint.BASE_LINK.ordinal))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build()

        httpServicesApi = retrofit!!.create(HTTPServicesApi::class.java)
    }

    private object HTTPServicesInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            return onIntercept(chain)
        }
    }

    /**
     * Builds a copy of the original request with the extra headers added. With number "", token
     * "abc" and prefix P, only x-access-token and x-access-prefix are added. addHeader appends, so
     * a header already on the request is kept alongside the new one.
     */
    private fun onIntercept(chain: Interceptor.Chain): okhttp3.Response {
        val original = chain.request()
        val request = original.newBuilder()
        try {

            if (XAccessNumber.isNotEmpty()) {
                request.addHeader("x-access-number", XAccessNumber)
            }

            if (XAccessToken.isNotEmpty()) {
                request.addHeader("x-access-token", XAccessToken)
            }

            // The prefix header is added even when its value is empty.
            request.addHeader("x-access-prefix", XAccessPrefix)
            // A SocketTimeoutException from this first proceed leads to one more attempt with the
            // same headers; an exception from that second attempt reaches the callback's
            // onFailure.
            return chain.proceed(request.build())
        } catch (e: SocketTimeoutException) {
            e.printStackTrace()
            return chain.proceed(request.build())
        }
    }

    /**
     * Re-reads the number and token the same way init does, then rebuilds the client, Retrofit and
     * API. The prefix and v4 link keep their first values, and calls already enqueued keep running
     * on the previous client.
     */
    fun refresh() {
        XAccessNumber = AppUtils.getIdentityDisplayName() ?: ""
        XAccessToken = ZangiEngine.getInstance().sharedPreferenceService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        createRetrofit()
    }

    fun requestSignIn(username: String,
                      verifyCode: String,
                      deviceToken: String,
                      deviceName: String,
                      platformVersion: String,
                      appVersion: String,
                      engineVersion: String,
                      language: String,
                      platform: String,
                      pushToken: String,
                      countryCode: String,
                      regionCode: String,
                      isDev: Boolean,
                      callback: Callback<ServiceResult<SignInResponse?>?>) {
        // The flag travels as form field "dev": true gives "1", false gives "0".
        val dev = if (isDev) "1" else "0"
        httpServicesApi!!.signIn(XAccessPrefix, username, verifyCode, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, countryCode, regionCode, dev).enqueue(callback)
    }

    fun requestSignInByPassword(userName: String,
                                userEmail: String,
                                password: String,
                                deviceToken: String,
                                deviceName: String,
                                platformVersion: String,
                                appVersion: String,
                                engineVersion: String,
                                language: String,
                                platform: String,
                                pushToken: String,
                                isDev: Boolean,
                                callback: Callback<ServiceResult<SignInResponse?>?>) {
        val dev = if (isDev) "1" else "0"
        if (TextUtils.isEmpty(userEmail)) {
            httpServicesApi!!.signInByPassword(XAccessPrefix, userName, password, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, dev).enqueue(callback)
        } else {
            httpServicesApi!!.signInByEmailPassword(XAccessPrefix, userEmail, password, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, dev).enqueue(callback)
        }
    }

    fun requestSignInByEmail(regionCode: String,
                             device_name: String,
                             platform_version: String,
                             app_version: String,
                             platform: String,
                             device_token: String,
                             verifyCode: String,
                             email: String,
                             engine_version: String,
                             language: String,
                             callback: Callback<ServiceResult<EmailRegistrationResponse?>?>) {
        httpServicesApi!!.signInByEmail(XAccessPrefix, regionCode, device_name, platform_version, app_version, platform, device_token, verifyCode, email, engine_version, language).enqueue(callback)
    }

    fun requestValidateByEmail(email: String,
                               regionCode: String,
                               callback: retrofit2.Callback<ServiceResult<String?>?>) {
        httpServicesApi!!.validateByEmail(XAccessPrefix, email, regionCode).enqueue(callback)
    }

    fun requestGetVirtualNetwork(invitationToken: String,
                                 callback: Callback<RequestResponse<VirtualNetwork?>?>) {
        // v4Link fills the leading {link} segment of a relative path, so the final URL is the base
        // URL, then that value, then /v4/networks/ and the token.
        httpServicesApi!!.getVirtualNetwork(v4Link, invitationToken).enqueue(callback)
    }

    fun requestLeaveVirtualNetwork(id: Long,
                                   callback: Callback<RequestResponse<LeaveVirtualNetwork?>?>) {
        httpServicesApi!!.leaveVirtualNetwork(v4Link, id).enqueue(callback)
    }

    fun requestJoinVirtualNetwork(invitationToken: String,
                                  callback: Callback<RequestResponse<VirtualNetwork?>?>) {
        httpServicesApi!!.joinVirtualNetwork(v4Link, invitationToken).enqueue(callback)
    }

    /**
     * The only request here that sends no prefix path value.
     */
    fun requestGetLocation(callback: Callback<ServiceResult<Map<String, String>>>) {
        httpServicesApi!!.getLocation().enqueue(callback)
    }

    fun requestJoinedService(serviceInviteId: String, callback: Callback<ServiceResult<Map<String, String>>>) {
        httpServicesApi!!.joinService(XAccessPrefix, serviceInviteId).enqueue(callback)
    }

    fun requestGetServicesByToken(serviesToken: String, callback: Callback<ServiceResult<Map<String, String>>>) {
        httpServicesApi!!.getServicesToken(XAccessPrefix, serviesToken).enqueue(callback)
    }

    fun requestGetJoinedServiceList(callback: Callback<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>) {
        httpServicesApi!!.getJoinedServicesList(XAccessPrefix).enqueue(callback)
    }

    fun requestLiveService(serviceId: String, callback: Callback<ServiceResult<Any?>?>) {
        httpServicesApi!!.leaveService(XAccessPrefix, serviceId).enqueue(callback)
    }

    fun requestPinEmail(email: String, callback: Callback<ServiceResult<Any?>?>) {
        httpServicesApi!!.getPinFromEmail(XAccessPrefix, email).enqueue(callback)
    }

    fun requestCredit(callback: Callback<ServiceResult<List<CreditListInoItem?>?>?>) {
        // Both history requests pass the fixed string "zz" as their prefix path value rather than
        // XAccessPrefix.
        httpServicesApi!!.getCreditData("zz").enqueue(callback)
    }

    fun requestPaid(callback: Callback<ServiceResult<List<PaidListInfoItem?>?>?>) {
        httpServicesApi!!.getPaidData("zz").enqueue(callback)
    }

    fun requestCountriesPriceList(currency: String, callback: Callback<RequestResponse<CountriesRateResponse?>?>) {
        httpServicesApi!!.getCountriesPriceList(currency!!).enqueue(callback)
    }

    /**
     * Both rate requests return RequestResponse rather than ServiceResult, like the
     * virtual-network calls.
     */
    fun requestCountryPrice(currency: String, countryCode: String, callback: Callback<RequestResponse<CountryRateResponse?>?>) {
        httpServicesApi!!.getCountryPrice(currency!!, countryCode!!).enqueue(callback)
    }
}
