/*
 * Extends ListData's page, count and list with nullable serverPage and abodeType values.
 */
package com.valrerel.gayhub.data.entity

class HomeListData<out T>(
        page: String,
        list_num: Int,
        list: List<T>,
        val serverPage: String?,
        val abodeType: Int?
) : ListData<T>(page, list_num, list)
