/*
 * Contract for storing registered types and finding them by class or index.
 */
package multitype.linker

interface TypeRegistry {
    fun size(): Int
    fun <T> register(type: Type<T>)
    fun containsClass(clazz: Class<*>): Boolean
    fun indexOfClass(clazz: Class<*>): Int
    fun <T> getType(index: Int): Type<T>
}
