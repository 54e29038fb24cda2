/*
 * Pending item kinds stored by integer code; batch and lockBatch count as batches.
 */
package com.zalrebex.zangi.core.pending

enum class PendingType(val code: Int) {
    none(0),
    batch(1),
    lockBatch(2),
    setting(3);

    companion object : ValueLookup<Int, PendingType>(PendingType.values().associateBy(PendingType::code))
}
