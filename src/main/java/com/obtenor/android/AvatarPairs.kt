package com.obtenor.android

/**
 * The bundled companion avatar as a round and square pair; [NamingOnboarding]'s last page shows
 * the first one as the default companion.
 */
internal val AvatarPairs: List<Int> = listOf(
    R.drawable.banivi_avatar_waterdrop_round_512,
    R.drawable.banivi_avatar_waterdrop_square_512,
)
