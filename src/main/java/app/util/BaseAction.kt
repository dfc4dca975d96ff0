/*
 * Sealed root of the action types that canPerform branches on.
 */
package app.util

sealed class BaseAction
