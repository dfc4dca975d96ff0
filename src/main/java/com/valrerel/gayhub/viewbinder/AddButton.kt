/*
 * Marker item for the list's add button, bound by AddButtonViewBinder.
 */
package com.valrerel.gayhub.viewbinder

object AddButton
