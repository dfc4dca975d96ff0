/*
 * Two-value choice between Home and Login, holding no other state.
 */
package com.valrerel.gayhub.data.entity

enum class LaunchMode {
    Home, Login
}
