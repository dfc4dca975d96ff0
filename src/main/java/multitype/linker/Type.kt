/*
 * Pairs a registered item class with its binder and linker.
 */
package multitype.linker

data class Type<T>(val clazz: Class<out T>, val binder: ItemViewBinder<T, *>, val linker: Linker<T>)
