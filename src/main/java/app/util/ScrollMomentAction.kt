/*
 * An action value holding one list position, compared by value as a data class.
 */
package app.util

data class ScrollMomentAction(val lastVisibleItemPosition: Int) :
    BaseAction()
