/*
 * Holds a single read-only moment id and nothing else.
 */
package app.model

class MomentIdHolder(
	val momentId: String,
)
