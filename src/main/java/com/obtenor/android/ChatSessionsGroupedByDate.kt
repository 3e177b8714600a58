package com.obtenor.android

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Buckets sessions for the history list, in this order: pinned, today, yesterday, the previous
 * seven days, earlier (by updatedAt, local date). Empty buckets are left out; each bucket keeps the
 * order of [sessions].
 */
internal fun chatSessionsGroupedByDate(sessions: List<ChatSession>): List<ChatSessionDateGroup> {
    val today = LocalDate.now()
    val labels = listOf(
        uiText("置顶", "Pinned"),
        uiText("今天", "Today"),
        uiText("昨天", "Yesterday"),
        uiText("最近 7 天", "Previous 7 days"),
        uiText("更早", "Earlier"),
    )
    val buckets = sessions.groupBy { session ->
        val day = Instant.ofEpochMilli(session.updatedAt).atZone(ZoneId.systemDefault()).toLocalDate()
        when {
            session.pinned -> 0
            !day.isBefore(today) -> 1
            day == today.minusDays(1) -> 2
            day.isAfter(today.minusDays(8)) -> 3
            else -> 4
        }
    }
    return labels.indices.mapNotNull { index ->
        buckets[index]?.let { ChatSessionDateGroup(labels[index], it) }
    }
}
