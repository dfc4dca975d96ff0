package com.valrerel.gayhub.util

/**
 * The one location source is com.valrerel.gayhub.tool.LocationDataSource.
 */
typealias LocationDataSource = com.valrerel.gayhub.tool.LocationDataSource
