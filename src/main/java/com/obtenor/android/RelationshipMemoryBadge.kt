package com.obtenor.android

/**
 * Relationship memory discovery switch and its badge counts; zero counts show no badge.
 */
data class RelationshipMemoryBadge(
    val enabled: Boolean,
    val pendingCount: Int,
    val unreadCount: Int,
)
