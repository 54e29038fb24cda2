/*
 * Declares the server endpoints as a Retrofit interface, each method mapping to one HTTP verb and
 * path. Retrofit generates an implementation that turns the arguments into path segments, query
 * parameters or form fields and parses the JSON reply with Gson into the declared wrapper type.
 * HTTPServices creates that implementation and enqueues each single-use Call it returns. Paths
 * starting with "v3", "call-rates" or a {link} placeholder are relative to the base URL's path.
 * Paths starting with "/" resolve from the host root, and one method carries a complete URL that
 * bypasses the base URL.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.model.http.CountriesRateResponse
import com.zalrebex.zangi.core.model.http.CountryRateResponse
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse
import com.zalrebex.zangi.core.model.http.LeaveVirtualNetwork
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.utils.CreditListInoItem
import com.zalrebex.zangi.core.utils.PaidListInfoItem
import com.google.gson.internal.LinkedTreeMap

import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface HTTPServicesApi {

    @POST("v3/auth/signInVN/{prefix}")
    @FormUrlEncoded
    fun signIn(@Path("prefix") prefix: String?,
               @Field("username") username: String?,
               @Field("verifyCode") verifyCode: String?,
               @Field("device_token") deviceToken: String?,
               @Field("device_name") deviceName: String?,
               @Field("platform_version") platformVersion: String?,
               @Field("app_version") appVersion: String?,
               @Field("engine_version") engineVersion: String?,
               @Field("language") language: String?,
               @Field("platform") platform: String?,
               @Field("pushToken") pushToken: String?,
               @Field("countryCode") countryCode: String?,
               @Field("regionCode") regionCode: String?,
               @Field("dev") dev: String?): Call<ServiceResult<SignInResponse?>?>

    /**
     * Same form as signIn, but the user is identified by username and password, without
     * verifyCode, countryCode or regionCode.
     */
    @POST("v3/auth/signInByPassword/{prefix}")
    @FormUrlEncoded
    fun signInByPassword(@Path("prefix") prefix: String?,
                         @Field("username") username: String?,
                         @Field("password") password: String?,
                         @Field("device_token") deviceToken: String?,
                         @Field("device_name") deviceName: String?,
                         @Field("platform_version") platformVersion: String?,
                         @Field("app_version") appVersion: String?,
                         @Field("engine_version") engineVersion: String?,
                         @Field("language") language: String?,
                         @Field("platform") platform: String?,
                         @Field("pushToken") pushToken: String?,
                         @Field("dev") dev: String?): Call<ServiceResult<SignInResponse?>?>

    /**
     * Identical to signInByPassword except that the identity goes in field "email"; HTTPServices
     * picks between the two by whether an email was given.
     */
    @POST("v3/auth/signInByEmailPass/{prefix}")
    @FormUrlEncoded
    fun signInByEmailPassword(@Path("prefix") prefix: String?,
                              @Field("email") email: String?,
                              @Field("password") password: String?,
                              @Field("device_token") deviceToken: String?,
                              @Field("device_name") deviceName: String?,
                              @Field("platform_version") platformVersion: String?,
                              @Field("app_version") appVersion: String?,
                              @Field("engine_version") engineVersion: String?,
                              @Field("language") language: String?,
                              @Field("platform") platform: String?,
                              @Field("pushToken") pushToken: String?,
                              @Field("dev") dev: String?): Call<ServiceResult<SignInResponse?>?>

    /**
     * Sent as a GET, so all ten values, the verify code included, travel in the query string
     * rather than a body; a null value drops that parameter.
     */
    @GET("v3/auth/signInByEmailVN/{prefix}")
    fun signInByEmail(@Path("prefix") prefix: String?,
                      @Query("regionCode") regionCode: String?,
                      @Query("device_name") deviceName: String?,
                      @Query("platform_version") platformVersion: String?,
                      @Query("app_version") appVersion: String?,
                      @Query("platform") platform: String?,
                      @Query("device_token") deviceToken: String?,
                      @Query("verifyCode") verifyCode: String?,
                      @Query("email") email: String?,
                      @Query("engine_version") engineVersion: String?,
                      @Query("language") language: String?): Call<ServiceResult<EmailRegistrationResponse?>?>

    /**
     * The reply's payload is parsed as a plain string inside ServiceResult.
     */
    @GET("v3/auth/validateByEmail/{prefix}")
    fun validateByEmail(@Path("prefix") prefix: String?, @Query("email") email: String?, @Query("regionCode") regionCode: String?): Call<ServiceResult<String?>?>

    /**
     * The leading slash makes this resolve from the host root, so any path in the base URL is
     * dropped; it takes no prefix or other parameters.
     */
    @GET("/v2/location2")
    fun getLocation(): Call<ServiceResult<Map<String, String>>>

    @GET("/v3/joinService/{prefix}")
    fun joinService(@Path("prefix") prefix: String?, @Query("serviceId") serviceId: String?): Call<ServiceResult<Map<String, String>>>

    /**
     * The reply list is parsed into Gson LinkedTreeMap entries, one string-keyed map per element.
     */
    @GET("/v3/getUserServices/{prefix}")
    fun getJoinedServicesList(@Path("prefix") prefix: String?): Call<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>

    @GET("/v3/leaveService/{prefix}")
    fun leaveService(@Path("prefix") prefix: String?, @Query("serviceId") serviceId: String?): Call<ServiceResult<Any?>?>

    @GET("/v3/getServiceByToken/{prefix}")
    fun getServicesToken(@Path("prefix") prefix: String?, @Query("token") token: String?): Call<ServiceResult<Map<String, String>>>

    /**
     * The Kotlin parameter is named path, but the annotation name binds it, so the value fills
     * {prefix}.
     */
    @GET("/v3/GetPaymentHistory/{prefix}")
    fun getCreditData(@Path("prefix") path: String?): Call<ServiceResult<List<CreditListInoItem?>?>?>

    @GET("/v3/getCallHistory/{prefix}")
    fun getPaidData(@Path("prefix") path: String?): Call<ServiceResult<List<PaidListInfoItem?>?>?>

    /**
     * A complete URL in the annotation overrides the base URL entirely; only the prefix and the
     * email query vary.
     */
    @GET("https://test-api.messenger.example/v3/auth/check/{prefix}")
    fun getPinFromEmail(@Path("prefix") prefix: String?, @Query("email") email: String?): Call<ServiceResult<Any?>?>

    /**
     * link becomes the first path segment; Retrofit URL-encodes substituted path values because
     * encoded is left false.
     */
    @GET("{link}/v4/networks/{token}")
    fun getVirtualNetwork(@Path("link") link: String?, @Path("token") token: String?): Call<RequestResponse<VirtualNetwork?>?>

    /**
     * The network token goes in the form body under "token", unlike getVirtualNetwork, which puts
     * it in the path.
     */
    @POST("{link}/v4/networks")
    @FormUrlEncoded
    fun joinVirtualNetwork(@Path("link") link: String?, @Field("token") networkToken: String?): Call<RequestResponse<VirtualNetwork?>?>

    /**
     * The Long id is written into the path as text, so id 42 gives /v4/networks/42 after the link
     * segment.
     */
    @DELETE("{link}/v4/networks/{networkId}")
    fun leaveVirtualNetwork(@Path("link") link: String?, @Path("networkId") networkId: Long): Call<RequestResponse<LeaveVirtualNetwork?>?>

    /**
     * The currency alone selects the full rate list, while getCountryPrice adds a country-code
     * segment to get a single entry.
     */
    @GET("call-rates/{currency}")
    fun getCountriesPriceList(@Path("currency") currency: String?): Call<RequestResponse<CountriesRateResponse?>?>

    @GET("call-rates/{currency}/{countryCode}")
    fun getCountryPrice(@Path("currency") currency: String?, @Path("countryCode") countryCode: String?): Call<RequestResponse<CountryRateResponse?>?>

}
