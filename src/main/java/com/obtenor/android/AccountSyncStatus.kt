/*
 * Pairs a nullable last-sync timestamp string with a device count.
 */
package com.obtenor.android

data class AccountSyncStatus(val lastSyncAt: String?, val deviceCount: Int)
