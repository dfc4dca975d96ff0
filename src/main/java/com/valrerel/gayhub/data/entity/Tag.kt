/*
 * Writes a tag to a Parcel field by field and reads the fields back in the same order.
 */
package com.valrerel.gayhub.data.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * A selectable tag chip (hobby, body type); passed to TagSelectorDialog as a Parcelable.
 */
data class Tag(val name: String, var selected: Boolean = false, val id: Long? = null) : Parcelable {

    /**
     * An alias of selected: reading or writing either one touches the same field.
     */
    var checked: Boolean
        get() = selected
        set(value) {
            selected = value
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(if (selected) 1 else 0)
        // writeValue records the type with the value, so a null id is written and read back as
        // null.
        parcel.writeValue(id)
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable lookup
     * expects.
     */
    companion object CREATOR : Parcelable.Creator<Tag> {
        /**
         * Reads must mirror writeToParcel's order: name, then the 1/0 flag, then id.
         */
        override fun createFromParcel(parcel: Parcel): Tag =
            Tag(parcel.readString()!!, parcel.readInt() == 1, parcel.readValue(Long::class.java.classLoader) as Long?)

        override fun newArray(size: Int): Array<Tag?> = arrayOfNulls(size)
    }
}
