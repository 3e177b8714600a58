/*
 * Renders an interaction panel whose height is capped at 600dp and which scrolls. The panel holds
 * a card that shows the controller's busy, error and response state, then a row with a close
 * button and, for snapshots that are not read-only, a refresh icon. User actions go back to the
 * controller: card actions call submit, close calls dismiss, and refresh calls open with the
 * snapshot id. While the controller is busy, both close and refresh are disabled.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ConversationInteractionBody(
	envelope: ConversationInteractionEnvelope,
	tokens: AppThemeTokens,
	controller: ConversationInteractionController,
) {
	Column(
		modifier =
			Modifier
				.fillMaxWidth()
				.heightIn(max = 600.dp)
				.verticalScroll(rememberScrollState()),
	) {
		// Drafting and rating are always enabled here. The submit reference is remembered per
		// controller, so the card gets the same callback across recompositions.
		ConversationInteractionCard(
			envelope = envelope,
			tokens = tokens,
			drafting = controller.busy,
			canDraft = true,
			error = controller.error,
			rate = true,
			responseText = controller.responseText,
			onAction =
			remember(controller) {
				controller::submit
			},
		)
		Row(
			modifier =
				Modifier
					.fillMaxWidth()
					.padding(horizontal = 16.dp, vertical = 8.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			TextButton(
				onClick =
				remember(controller) {
					controller::dismiss
				},
				enabled = !controller.busy,
				shape = CircleShape,
			) {
				Text(text = uiText("关闭", "Close"), color = tokens.text)
			}
			// Refreshing is only offered for snapshots that can still be edited.
			if (!envelope.snapshot.readOnly()) {
				InteractionIcon(
					resource = R.drawable.ic_lucide_refresh_cw,
					label = uiText("刷新事项", "Refresh draft"),
					tokens = tokens,
					enabled = !controller.busy,
					onClick =
					androidx.compose.runtime.remember(controller, envelope) {
						{
							openEnvelope(controller, envelope)
						}
					},
				)
			}
		}
	}
}

/**
 * Refresh passes only the snapshot id to open; nothing else from the envelope is handed back.
 */
private fun openEnvelope(controller: ConversationInteractionController, envelope: ConversationInteractionEnvelope) {
	controller.open(envelope.snapshot.id)
}
