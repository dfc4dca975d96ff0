package com.valrerel.gayhub.data.entity

/**
 * The result of system_config: named entries with text values.
 */
data class ConfigList(val configs: List<Config>?) {

    data class Config(val name: String?, val value: String?)
}
