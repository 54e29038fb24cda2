/*
 * Pairs an optional contact with a description string, constructible only within its module.
 */
package com.zalrebex.zangi.screens.utils

import com.zalrebex.zangi.core.model.contact.Contact

class ContactDescription internal constructor(val contact: Contact?, val description: String)
