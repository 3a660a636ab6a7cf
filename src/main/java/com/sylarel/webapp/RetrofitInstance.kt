/*
 * Builds a Retrofit client with a fixed base URL and a Gson converter, then caches it in the
 * instance. Repeated calls on one RetrofitInstance return the same client, but each new
 * RetrofitInstance builds its own.
 */
package com.sylarel.webapp

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitInstance {
    private val BASE_URL = "https://native.backend.example/"
    private val DEVICE_TOKEN = "devicetoken"
    private var retrofit: Retrofit? = null

    fun getRetrofitInstance(): Retrofit {
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        // Cannot be null here, because the branch above assigns it on the first call.
        return retrofit!!
    }
}
