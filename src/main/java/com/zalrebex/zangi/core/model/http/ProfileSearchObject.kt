/*
 * Carries search input: a search key, a ProfileBean, a general filter and three nullable
 * sort-direction flags.
 */
package com.zalrebex.zangi.core.model.http

class ProfileSearchObject {
    var dateSortFilterAsc: Boolean? = null
    var intrestSortFilterAsc: Boolean? = null
    var locationSortFilterAsc: Boolean? = null
    var profileBean: ProfileBean? = null
    var searchKey: String? = null
    var generalFilter: Int? = null
}
