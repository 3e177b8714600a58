package com.obtenor.android

/**
 * The count of confirmed memories for the memory bank header pill, e.g. "3 条记忆".
 */
fun memoryFactSummaryLabel(count: Int): String = uiText("$count 条记忆", "$count memories")
