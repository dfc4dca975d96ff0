package multitype.linker

/**
 * [OneToManyEndpoint] 工厂。
 *
 * @param T 数据（数据集）类型。
 */
interface EndpointFactory<T> {

    /**
     * 创建 [OneToManyEndpoint]。
     *
     * @param binders [ItemViewBinder] 集合。
     * @return 用于设置 linker 的 [OneToManyEndpoint]。
     */
    @e.b.j_2
    fun create(vararg binders: ItemViewBinder<T, *>): OneToManyEndpoint<T>
}
