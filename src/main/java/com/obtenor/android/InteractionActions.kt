package com.obtenor.android

/**
 * The actions a conversation interaction accepts; any other action is never sent.
 */
internal val interactionActions = setOf(
    "answer", "edit", "select_proposal", "pause", "resume", "cancel", "direct_answer", "confirm"
)
