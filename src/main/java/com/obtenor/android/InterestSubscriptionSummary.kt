/*
 * Wraps the list of active subscription topics as strings.
 */
package com.obtenor.android

data class InterestSubscriptionSummary(val activeTopics: List<String>)
