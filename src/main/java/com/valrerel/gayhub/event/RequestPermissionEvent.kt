/*
 * No fields or members; only the class type itself carries information.
 */
package com.valrerel.gayhub.event

class RequestPermissionEvent
