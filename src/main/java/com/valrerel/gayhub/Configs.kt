/*
 * Holds the API base address, project identifier and privacy agreement address as constants.
 */
package com.valrerel.gayhub

object Configs {

    const val BASE_URL = "https://api.app.example/v1/"
    const val PROJECT_ID = "2"

    const val PRIVACY_AGREEMENT_URL = "http://privacy.app.example"
}
