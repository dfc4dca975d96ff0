/*
 * Key names for values kept in SharedPreferences, such as agreement acceptance, which the route
 * interceptor reads before any navigation.
 */
package com.valrerel.gayhub

object SharedPreferencesKeys {

    // SharedPreferences
    const val agreeAgreement = "agree_agreement"
    const val firstShowAgreement = "first_show_agreement"
    const val locationSaved = "location_saved"
    const val notificationEnabled = "notification_enabled"
    const val visitedUserIds = "visited_user_ids"
    const val seekingAttention = "seeking_attention"
}
