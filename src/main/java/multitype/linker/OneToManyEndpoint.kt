package multitype.linker

import kotlin.reflect.KClass

/**
 * 用于配置链接绑定的对象。
 *
 * @param T 数据（数据集）类型。
 * @see Linker
 * @see ItemViewBinder
 */
interface OneToManyEndpoint<T> {

    /**
     * 设置 [JavaClassLinker]，按位置和数据返回对应的 binder 类。
     *
     * @see JavaClassLinker.binderClass
     */
    fun withJavaClassLinker(javaClassLinker: JavaClassLinker<T>)

    /**
     * 设置 [KotlinClassLinker]，转换为 [JavaClassLinker] 后设置。
     *
     * @see KotlinClassLinker.binderClass
     */
    fun withKotlinClassLinker(classLinker: KotlinClassLinker<T>) {
        // Both Kotlin class overloads end in the private lambda setter, which converts each
        // returned KClass to its Java class.
        withJavaClassLinker { position, item ->
            classLinker.binderClass(position, item).java
        }
    }

    /**
     * 设置 [Linker]。
     *
     * @see Linker.index
     */
    fun withLinker(linker: Linker<T>)

    /**
     * 以函数设置 [Linker]，函数返回 binder 的下标。
     *
     * @see Linker.index
     */
    fun withLinker(linker: (position: Int, item: T) -> Int) {
        // The lambda is wrapped so that both withLinker overloads reach the single abstract
        // setter.
        withLinker(object : Linker<T> {
            override fun index(position: Int, data: T): Int {
                return linker(position, data)
            }
        })
    }

    /**
     * 以函数设置 binder 类，函数返回的 [KClass] 转换为 Java 类后设置。
     */
    fun withKotlinClassLinker(classLinker: (position: Int, item: T) -> KClass<out ItemViewBinder<T, *>>) {
        withJavaClassLinker { position, item ->
            classLinker(position, item).java
        }
    }

    /**
     * 以函数设置 [JavaClassLinker]。
     */
    private fun withJavaClassLinker(classLinker: (position: Int, item: T) -> Class<out ItemViewBinder<T, *>>) {
        // The lambda runs inside binderClass on every call, so it is not evaluated when the linker
        // is set.
        withJavaClassLinker(object : JavaClassLinker<T> {
            override fun binderClass(position: Int, data: T): Class<out ItemViewBinder<T, *>> {
                return classLinker(position, data)
            }
        })
    }
}
