/*
 * Each request that passes through this interceptor gets extra query parameters: the configured
 * project id, and the login token when the global auth state holds one. It also gets a fixed
 * channel header and a device-model header before it is forwarded down the chain.
 */
package com.valrerel.gayhub.data

import android.os.Build

import com.valrerel.gayhub.Configs
import com.valrerel.gayhub.data.entity.Authorization
import com.valrerel.gayhub.tool.Globals

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthorizationInterceptor : Interceptor {

    private val projectId = Configs.PROJECT_ID

    private fun getToken(): String? {
        return Globals.auth.value?.baseInfo?.token
    }

    override fun intercept(chain: Interceptor.Chain): Response {

        val urlBuilder = chain
            .request()
            .url()
            .newBuilder()
            .addQueryParameter("projectId", projectId)
        // With no logged-in session the token parameter is left off, so unauthenticated calls
        // still go out, carrying only projectId.
        getToken()?.let {
            urlBuilder.addQueryParameter("token", it)
        }
        val url = urlBuilder.build()
        val request = chain.request()
            .newBuilder()
            .url(url)
            .addHeader("platform", "vivo") // 渠道
            .addHeader("devides", Build.MODEL)
            .build()
        return chain.proceed(request)
    }
}
