/*
 * Declares PagingDefaults as an empty class with no members.
 */
package app.paging

class PagingDefaults
