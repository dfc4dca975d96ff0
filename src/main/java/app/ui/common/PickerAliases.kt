package app.ui.common

/**
 * The pickers are the de-obfuscated com.valrerel.gayhub.ui.common ones (same constructors).
 */
typealias CityPicker = com.valrerel.gayhub.ui.common.CityPicker

typealias DatePicker = com.valrerel.gayhub.ui.common.DatePicker

typealias HeightWeightPicker = com.valrerel.gayhub.ui.common.HeightWeightPicker
