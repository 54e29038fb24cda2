/*
 * A mutable holder for the four strings a premium row draws. Each one defaults to empty.
 */
package com.zalrebex.zangi.screens.settings.premium

class PremiumItem() {
    var title: String = ""
    var description: String = ""
    var price: String = ""
    var priceTime: String = ""
}
