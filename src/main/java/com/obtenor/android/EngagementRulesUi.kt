/*
 * Validates a rules JSON response and builds the earning rules and limits from it. parse checks
 * the ok flag, maps each item to an EngagementRuleUi and rejects duplicates. It then reads the
 * top-level limits, and every number goes through parseCount. Any failed check throws rather than
 * returning partial data.
 */
package com.obtenor.android

import org.json.JSONObject

data class EngagementRulesUi(
    val dailyLimit: Int,
    val weeklyLimit: Int,
    val expiryDays: Int,
    val items: List<EngagementRuleUi>,
) {
    companion object {
        fun parse(json: JSONObject): EngagementRulesUi {
            // A false or missing ok flag fails the whole parse.
            require(json.getBoolean("ok"))
            val array = json.getJSONArray("items")
            // An empty array, or one with more than 32 rules, is rejected.
            require(array.length() in 1..32)
            val items = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val eventType = item.getString("event_type")
                val period = item.getString("period")
                val descriptionZh = item.getString("description_zh")
                val descriptionEn = item.getString("description_en")
                // Period must be day, week or streak, the values frequency() handles.
                require(eventType.matches(Regex("[a-z0-9_]{1,64}")) && period in setOf("day", "week", "streak"))
                require(
                    descriptionZh.isNotBlank() && descriptionEn.isNotBlank() &&
                        descriptionZh.length <= 240 && descriptionEn.length <= 240,
                )
                EngagementRuleUi(
                    eventType = eventType,
                    points = parseCount(item, "points"),
                    period = period,
                    maxCount = parseCount(item, "max_count"),
                    descriptionZh = descriptionZh,
                    descriptionEn = descriptionEn,
                )
            }
            // Two rules with the same event_type are rejected.
            require(items.map(EngagementRuleUi::eventType).distinct().size == items.size)
            val expiryDays = parseCount(json, "expiry_days")
            // Zero passes parseCount but is refused here, while the daily and weekly limits may
            // still be zero.
            require(expiryDays > 0)
            return EngagementRulesUi(
                dailyLimit = parseCount(json, "daily_limit"),
                weeklyLimit = parseCount(json, "weekly_limit"),
                expiryDays = expiryDays,
                items = items,
            )
        }

        // Accepts only whole numbers from 0 to 100000.
        private fun parseCount(obj: JSONObject, key: String): Int {
            val value = obj.get(key)
            require(value is Number)
            val number = value.toDouble()
            // Rejects NaN, infinity and fractions: for example, 2.5 truncates to 2, and 2.0
            // differs from 2.5.
            require(number.isFinite() && number == value.toInt().toDouble() && value.toInt() in 0..100_000)
            return value.toInt()
        }
    }
}
