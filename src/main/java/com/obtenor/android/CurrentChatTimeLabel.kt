package com.obtenor.android

import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * The current local time as "HH:mm", shown beside a new chat message.
 */
fun currentChatTimeLabel(): String = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
