/*
 * Draws a vector drawable resource as a 20dp icon tinted with the theme text colour. The label
 * becomes the icon's accessibility content description.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp

@Composable
internal fun InteractionIconContent(
	resource: Int,
	tokens: AppThemeTokens,
	label: String,
) {
	Icon(
		imageVector = ImageVector.vectorResource(resource),
		contentDescription = label,
		tint = tokens.text,
		modifier = Modifier.size(20.dp),
	)
}
