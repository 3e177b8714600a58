/*
 * Immutable value holding six naming fields, with generated equality and copy.
 */
package com.obtenor.android

data class NamingPreferences(
    val preferredName: String,
    val companionName: String,
    val version: String,
    val status: String,
    val step: Int,
    val eligible: Boolean,
)
