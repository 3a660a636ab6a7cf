/*
 * Declares Retrofit calls whose full URL is supplied at call time, each returning the raw JSON
 * response as a JsonElement.
 */
package com.sylarel.webapp

import com.google.gson.JsonElement
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

interface SendFCMTokenService {
    @GET
    @Headers("Content-Type:application/json")
    fun getClientIpInfo(@Url url: String): Call<JsonElement>

    /**
     * The body is sent as given, and its Content-Type comes from the RequestBody's media type.
     */
    @POST
    fun sendNotificationToken(@Url url: String, @Body body: RequestBody): Call<JsonElement>
}
