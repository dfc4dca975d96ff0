/*
 * Sends the feedback text with the uploaded file strings joined by commas, then maps the reply
 * through ApiResponseMapper.
 */
package com.valrerel.gayhub.ui.settings

import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import io.reactivex.Single
import io.reactivex.functions.Function

class FeedbackSubmitMapper(private val content: String) :
    Function<List<String>, Single<Any>> {


    override fun apply(files: List<String>): Single<Any> {
        return Repository.restApi.feed_back(content, files.joinToString(","))
            .map(ApiResponseMapper())
    }
}
