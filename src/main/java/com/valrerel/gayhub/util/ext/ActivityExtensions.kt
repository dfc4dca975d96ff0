package com.valrerel.gayhub.util.ext

import android.app.Activity
import com.valrerel.gayhub.tool.extension.hideKeyboard as toolHideKeyboard

fun Activity.hideKeyboard() = toolHideKeyboard()
