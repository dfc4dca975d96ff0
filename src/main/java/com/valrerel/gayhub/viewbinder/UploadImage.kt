/*
 * Marker item with no data that UploadImageViewBinder shows as a fixed tile.
 */
package com.valrerel.gayhub.viewbinder

object UploadImage
