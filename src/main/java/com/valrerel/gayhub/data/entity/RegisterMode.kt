/*
 * Two-state OLD or NEW value with no fields or behaviour of its own.
 */
package com.valrerel.gayhub.data.entity

enum class RegisterMode {
    OLD, NEW
}
