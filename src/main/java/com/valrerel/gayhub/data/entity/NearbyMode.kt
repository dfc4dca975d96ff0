/*
 * Two-state SHOW or HIDE value with no fields or behaviour of its own.
 */
package com.valrerel.gayhub.data.entity

enum class NearbyMode {
    SHOW, HIDE
}
