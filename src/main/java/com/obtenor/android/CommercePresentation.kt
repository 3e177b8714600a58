/*
 * Formatting helpers that turn commerce values into display strings. Each one passes a Chinese and
 * an English variant to uiText.
 */
package com.obtenor.android

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The formatter uses a fixed zone and the ROOT locale, so device settings have no effect. For
 * example, 16:30 UTC is shown as 00:30 on the next day.
 */
private val commerceTimeFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
        .withZone(ZoneId.of("Asia/Shanghai"))

/**
 * For null or unparsable input, runCatching returns the placeholder instead of throwing.
 */
internal fun commerceBeijingTime(value: String?): String =
    runCatching {
        commerceTimeFormat.format(Instant.parse(value))
    }.getOrElse { uiText("时间待更新", "Time unavailable") }

internal fun commerceCharge(points: Int): String =
    if (points == 0) {
        uiText("免费领取", "Claimed for free")
    } else {
        uiText("$points 积分", "$points points")
    }

/**
 * Any status other than active or revoked is shown as awaiting confirmation.
 */
internal fun avatarValidity(status: String): String =
    when (status) {
        "active" -> uiText(
            "永久有效",
            "Permanent"
        )
        "revoked" -> uiText(
            "权益已撤销",
            "Entitlement revoked"
        )
        else -> uiText(
            "权益状态待确认",
            "Entitlement awaiting confirmation"
        )
    }
