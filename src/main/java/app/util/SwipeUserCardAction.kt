/*
 * An action value holding a single swiped count, compared by value as a data class.
 */
package app.util

data class SwipeUserCardAction(val swipedCount: Int) :
    BaseAction()
