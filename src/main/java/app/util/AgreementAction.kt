/*
 * Singleton action that canPerform answers only from the saved agreement flag.
 */
package app.util

object AgreementAction : BaseAction()
