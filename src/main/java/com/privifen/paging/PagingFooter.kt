package com.privifen.paging

/**
 * Paging footer required resource ids
 */
interface PagingFooter {
  /**
   * Footer layout id
   */
  val layoutId: Int
  /**
   * Resource id for LOADING status view
   */
  val loadingViewId: Int
  /**
   * Resource id for NO_MORE status view
   */
  val noMoreViewId: Int
  /**
   * Resource id for FAIL status view
   */
  val failViewId: Int
}
