package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The weather card under a forecast reply: the place as a badge with the date range, one line per
 * day (condition, low–high, chance of rain) and the provider's source text.
 */
@Composable
internal fun WeatherForecastCardContent(card: WeatherForecastCard, tokens: AppThemeTokens) {
    AppCard(tokens) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(shape = ContinuousRoundedCornerShape(12.dp), color = tokens.text) {
                WeatherBadgeContent(tokens, card.location.name.ifBlank { card.location.query })()
            }
            Text(card.dateRange.label.ifBlank { "${card.dateRange.start} – ${card.dateRange.end}" }, color = tokens.muted)
        }
        card.days.forEach { day ->
            val low = day.temperatureMin?.let { "${it.toInt()}°" } ?: "–"
            val high = day.temperatureMax?.let { "${it.toInt()}°" } ?: "–"
            val rain = day.precipitationProbability?.let { " · ${uiText("降水", "rain")} ${it.toInt()}%" }.orEmpty()
            Text("${day.date}  ${day.condition.replace('_', ' ')}  $low / $high$rain", color = tokens.text, fontWeight = FontWeight.Medium)
        }
        if (card.provider.sourceText.isNotBlank()) {
            Text(card.provider.sourceText, color = tokens.muted, style = MaterialTheme.typography.labelSmall)
        }
    }
}
