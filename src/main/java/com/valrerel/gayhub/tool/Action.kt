/*
 * Root of the closed set of actions that Actions.request gates.
 */
package com.valrerel.gayhub.tool

sealed class Action
