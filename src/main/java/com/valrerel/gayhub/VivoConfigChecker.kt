package com.valrerel.gayhub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.valrerel.gayhub.data.entity.ConfigList
import io.reactivex.functions.Function

// Reads the "vivo" flag from the JSON array stored in the "android_member_disabled" config entry
object VivoConfigChecker :
    Function<ConfigList, Boolean> {
    override fun apply(configList: ConfigList): Boolean {
        val gson = Gson()
        return gson.fromJson(
                configList.configs?.find { it.name == "android_member_disabled" }?.value,
                JsonArray::class.java
            )
            // A missing entry or value parses to null and gives false.
            ?.find { it.asJsonObject.has("vivo") }
            ?.asJsonObject?.get("vivo")
            ?.asBoolean ?: false
    }
}
