/*
 * Rewrites every outgoing request URL to add projectId and the current token as query parameters.
 * The token is read again on each request, so a change in Globals.auth applies to the next call.
 */
package app.network

import com.valrerel.gayhub.tool.Globals
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor : Interceptor {
	
	private val projectId = "2"
	
	private fun currentToken(): String? = Globals.auth.value?.baseInfo?.token
	
	@Throws(IOException::class)
	override fun intercept(chain: Interceptor.Chain): Response {
		val url = chain.request().url().newBuilder()
			.addQueryParameter("projectId", projectId)
			.addQueryParameter("token", currentToken())
			.build()
		return chain.proceed(chain.request().newBuilder().url(url).build())
	}
}
