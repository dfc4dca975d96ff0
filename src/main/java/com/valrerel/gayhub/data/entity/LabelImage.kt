package com.valrerel.gayhub.data.entity

import android.net.Uri

/**
 * The last tile of a moment's image grid, with a "+N" label over it.
 */
data class LabelImage(val uri: Uri, val label: String)
