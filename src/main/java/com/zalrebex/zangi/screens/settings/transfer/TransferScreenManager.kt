/*
 * Contract that the transfer screens call to show a screen with its values, and to switch two
 * navigation flags on or off.
 */
package com.zalrebex.zangi.screens.settings.transfer

import com.zalrebex.zangi.core.model.contact.Contact

interface TransferScreenManager {
    fun show(type: BalanceTransferActivity.TransferType?, targetNumber: String?, contact: Contact?, currentAmount: String?, code: String?)

    fun setCamGoContactList(canGo: Boolean)

    fun setCanGoBalanceTransfer(canGo: Boolean)
}
