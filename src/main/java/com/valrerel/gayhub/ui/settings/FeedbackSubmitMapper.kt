package com.valrerel.gayhub.ui.settings

import app.network.Repository
import app.util.ApiResponseMapper
import io.reactivex.Single
import io.reactivex.functions.Function

class FeedbackSubmitMapper(private val content: String) :
    Function<List<String>, Single<Any>> {


    /**
     * Upload results are sent as one comma-joined string, e.g. ["a", "b"] becomes "a,b".
     */
    override fun apply(files: List<String>): Single<Any> {
        return Repository.restApi.feedback(content, files.joinToString(","))
            .i(ApiResponseMapper())
    }
}
