// Stand-in for the Floo router library (me.drakeet.floo), which is not served here: written from
// the app's calls only.
package me.drakeet.floo

/**
 * Where a route index ("gayhub.com/profile") leads: a URL an Activity's intent filter handles.
 */
class Target(val url: String)
