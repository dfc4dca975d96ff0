/*
 * Singleton object that extends BaseAction and adds no members of its own.
 */
package app.util

object EmptyPlaceholder :
  BaseAction()
