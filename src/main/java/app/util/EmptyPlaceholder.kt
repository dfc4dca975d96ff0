package app.util

/**
 * A single shared instance, built by passing null to BaseAction.
 */
object EmptyPlaceholder :
  BaseAction()
