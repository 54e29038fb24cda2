package com.zalrebex.zangi.callui

/**
 * Told which row of a CallTypeBottomSheet was picked; the index follows the adapter's order.
 */
fun interface CallTypeSelectListener {
    fun onCallTypeSelected(selectedType: Int)
}
