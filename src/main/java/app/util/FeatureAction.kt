/*
 * Singleton action that canPerform sends through the full checkAccess ladder.
 */
package app.util

object FeatureAction : BaseAction()
