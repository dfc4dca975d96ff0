package com.privifen.paging

/**
 * Paging status
 */
enum class PagingStatus {
  /**
   * Only IDLE lets scrolling start a load; FAIL allows a retry by tapping the footer.
   */
  IDLE, //just idle
  LOADING,// loading more data
  NO_MORE,// no more data
  FAIL // load more data fail
}
