package com.zalrebex.zangi.core.country.helpers

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.dataaccess.dao.EntryQueryDao

/**
 * Looks countries up in the country table by name.
 */
class CountryManager private constructor() {

    private val queryDao = EntryQueryDao(MainApplication.getContext())

    /**
     * The ISO code of the country with this exact name, null when there is none.
     */
    fun getCountryCode(countryName: String?): String? {
        if (countryName.isNullOrEmpty()) return null
        return queryDao.getByJid(countryName)?.iso
    }

    companion object {
        private val sharedInstance: CountryManager by lazy { CountryManager() }

        fun getInstance(): CountryManager = sharedInstance
    }
}
