/*
 * Supplies the footer layout, dark when darkTheme is set, and the ids of its fail, loading and
 * no-more views.
 */
package app.paging

class DefaultPagingFooter(private val darkTheme: Boolean = false) : PagingFooter {
	override fun getLayoutId() = if (darkTheme) R.layout.paging_footer_dark else R.layout.paging_footer

	override fun getFailLayoutId(): Int {
		return R.id.footer_fail
	}

	override fun getLoadingLayoutId(): Int {
		return R.id.footer_loading
	}

	override fun getNoMoreLayoutId(): Int {
		return R.id.footer_no_more
	}
}
