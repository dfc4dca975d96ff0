/*
 * Visit counts; hasNewVisitor is true only when new_look_num is above zero, and null counts as 0.
 */
package com.valrerel.gayhub.data.entity

data class VisitorCount(val look_num: Int?, val new_look_num: Int? = null) {
    val hasNewVisitor: Boolean get() = (new_look_num ?: 0) > 0
}
