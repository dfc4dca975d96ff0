package g.o.a.k.diff

/**
 * The one diff adapter and id callback live in com.valrerel.gayhub.tool.diff; these names keep
 * their importers compiling.
 */
typealias MultiTypeDiffAdapter = com.valrerel.gayhub.tool.diff.MultiTypeDiffAdapter

typealias IdDiffCallback<T> = com.valrerel.gayhub.tool.diff.IdDiffCallback<T>
