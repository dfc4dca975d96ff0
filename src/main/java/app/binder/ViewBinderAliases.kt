package app.binder

/**
 * The one inflating binder base and its holder live in com.valrerel.gayhub.viewbinder.
 */
typealias InflateViewBinder<T> = com.valrerel.gayhub.viewbinder.InflateViewBinder<T>

typealias InflateViewHolder<T> = com.valrerel.gayhub.viewbinder.InflateViewHolder<T>

typealias BindingViewHolder<T> = com.valrerel.gayhub.viewbinder.InflateViewHolder<T>
