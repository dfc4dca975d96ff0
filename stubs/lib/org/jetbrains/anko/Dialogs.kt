// Stand-in for Anko's dialog DSL (org.jetbrains.anko: alert, AlertBuilder), which is not served.
// Only the members the app calls; the dialog itself is a real androidx.appcompat AlertDialog
// (see appcompat.v7.Appcompat).
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface

/** Makes the builder that alert() fills; Appcompat is the one the app passes. */
typealias AlertBuilderFactory<D> = (Context) -> AlertBuilder<D>

interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context

    var message: CharSequence

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    fun show(): D
}

fun <D : DialogInterface> Context.alert(
    factory: AlertBuilderFactory<D>,
    message: CharSequence,
    init: (AlertBuilder<D>.() -> Unit)? = null
): AlertBuilder<D> {
    val builder = factory(this)
    builder.message = message
    if (init != null) builder.init()
    return builder
}
