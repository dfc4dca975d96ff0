package com.valrerel.gayhub.tool

/**
 * The app has one event bus, app.util.RxBus; this name is the same object.
 */
typealias RxBus = app.util.RxBus
