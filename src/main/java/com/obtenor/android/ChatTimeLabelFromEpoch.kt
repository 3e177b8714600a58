package com.obtenor.android

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The local time of a stored message as "HH:mm", the same label currentChatTimeLabel gives a new
 * one.
 */
fun chatTimeLabelFromEpoch(epochMillis: Long): String =
    Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
