/*
 * Pairs a user uid with a checked flag, both read-only.
 */
package app.model

class UserUidFlag(
	val uid: String,
	val checked: Boolean,
)
