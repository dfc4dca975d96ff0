/*
 * Action value holding the last visible item position from a scroll.
 */
package com.valrerel.gayhub.tool

data class ScrollUserCardAction(val lastVisibleItemPosition: Int) : Action()
