package app.profile.friend

/**
 * Immutable. List code replaces rows with copy() and matches them by uid, not id.
 */
data class Friend constructor(
    val id: String,
    val uid: String,
    val avatar: String?,
    val nickname: String?,
    val isRead: Boolean,
    val isFollowed: Boolean
)
