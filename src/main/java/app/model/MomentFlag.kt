/*
 * Pairs a moment id with a checked flag, both read-only.
 */
package app.model

class MomentFlag(
	val momentId: String,
	val checked: Boolean,
)
