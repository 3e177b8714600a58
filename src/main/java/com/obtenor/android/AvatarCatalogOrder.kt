/*
 * Orders avatar shop products for display. The active product comes first, then owned, available
 * and deliverable ones by recent use, then the rest by a random rank this instance keeps per id,
 * with the id as the final tie-break.
 */
package com.obtenor.android

import kotlin.random.Random

class AvatarCatalogOrder(private val random: Random = Random.Default) {
    // Random tie-break rank per product id, kept stable across calls
    private val ranks = linkedMapOf<String, Long>()

    fun arrange(
        snapshot: AvatarShopSnapshot,
        recentlyUsed: List<String> = emptyList()
    ): List<AvatarProductUi> {
        val products = snapshot.products.toMutableList()
        if (snapshot.activeId == "AV-0000" && products.none { it.id == "AV-0000" }) {
            products += AvatarProductUi(
                "AV-0000",
                1,
                uiText("默认形象", "Default appearance"),
                0,
                true,
                true,
                null,
                null
            )
        }
        // Duplicates keep their first position, so ["b","a","b"] gives b→0 and a→1.
        val recentRankById = recentlyUsed.distinct().withIndex().associate { it.value to it.index }
        // Ranks are assigned before sorting, so the getValue lookup in the comparator always finds
        // its key.
        products.forEach { product -> ranks.getOrPut(product.id) { random.nextLong() } }
        return products.sortedWith(
            compareBy<AvatarProductUi> { it.id != snapshot.activeId }
                .thenBy {
                    if (it.id in snapshot.owned && it.available && it.deliverable) {
                        // Items not in the recent list share Int.MAX_VALUE and are ordered by the
                        // random rank.
                        recentRankById[it.id] ?: Int.MAX_VALUE
                    } else {
                        Int.MAX_VALUE
                    }
                }
                .thenBy { ranks.getValue(it.id) }
                .thenBy { it.id }
        )
    }
}
