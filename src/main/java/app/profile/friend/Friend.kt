package app.profile.friend

/**
 * Immutable. List code replaces rows with copy() and matches them by uid, not id.
 */
typealias Friend = com.valrerel.gayhub.ui.profile.Friend
