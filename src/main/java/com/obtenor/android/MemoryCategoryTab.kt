/*
 * The two tabs of a memory category view: pending and confirmed.
 */
package com.obtenor.android

enum class MemoryCategoryTab {
    Pending,
    Confirmed
}
