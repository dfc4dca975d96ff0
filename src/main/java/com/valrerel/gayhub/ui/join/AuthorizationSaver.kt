package com.valrerel.gayhub.ui.join

import com.valrerel.gayhub.data.entity.Authorization
import com.valrerel.gayhub.tool.Globals
import io.reactivex.functions.Consumer

/**
 * Shared stateless consumer that stores the login Authorization in Globals.auth.
 */
class AuthorizationSaver : Consumer<Authorization> {
    override fun accept(t: Authorization) {
        Globals.auth.postValue(t)
    }

    companion object {
        val instance = AuthorizationSaver()
    }
}
