package app.ui.common

/**
 * The one base activity and paging fragment live in com.valrerel.gayhub.ui.common.
 */
typealias BackableActivity = com.valrerel.gayhub.ui.common.BackableActivity

typealias PagingFragment<T> = com.valrerel.gayhub.ui.common.PagingFragment<T>
