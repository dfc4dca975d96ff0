package com.valrerel.gayhub.ui.join

import com.valrerel.gayhub.data.entity.Authorization
import app.util.SessionStore
import io.reactivex.functions.Consumer

/**
 * Shared stateless consumer that stores the login Authorization in SessionStore.instance.
 */
class AuthorizationSaver : Consumer<Authorization> {
    override fun accept(t: Authorization) {
        SessionStore.instance.saveAuthorization(t)
    }

    companion object {
        val instance = AuthorizationSaver()
    }
}
