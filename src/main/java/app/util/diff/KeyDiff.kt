package app.util.diff

/**
 * The one id-based diff callback is com.valrerel.gayhub.tool.diff.IdDiffCallback.
 */
typealias KeyDiff<T> = com.valrerel.gayhub.tool.diff.IdDiffCallback<T>
