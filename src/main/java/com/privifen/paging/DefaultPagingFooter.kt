/*
 * Supplies the resource ids for the paging footer, choosing the dark or the regular footer layout
 * from the constructor flag.
 */
package com.privifen.paging

import com.valrerel.gayhub.R

/**
 * @param dark light or dark footer
 */
class DefaultPagingFooter(private val dark: Boolean = false) : PagingFooter {
  override val layoutId: Int
    get() = if (dark) {
      R.layout.paging_footer_dark
    } else {
      R.layout.paging_footer
    }
  override val loadingViewId: Int
    get() = R.id.footer_loading
  override val noMoreViewId: Int
    get() = R.id.footer_no_more
  override val failViewId: Int
    get() = R.id.footer_fail

}
