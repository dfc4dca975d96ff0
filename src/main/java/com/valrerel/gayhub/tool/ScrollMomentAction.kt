/*
 * Action value recording the last visible item position after a scroll.
 */
package com.valrerel.gayhub.tool

data class ScrollMomentAction(val lastVisibleItemPosition: Int) : Action()
