package com.obtenor.android

/**
 * The sticker catalogue of the chat sticker sheet, in the order it is shown; a sticker message
 * stores one of these keys (see stickerPayload).
 */
internal val baniviStickers: List<BaniviSticker> = listOf(
    BaniviSticker("smile", "微笑", "Smile", R.drawable.banivi_smile_512),
    BaniviSticker("laugh", "大笑", "Laugh", R.drawable.banivi_laugh_512),
    BaniviSticker("heart", "比心", "Heart", R.drawable.banivi_heart_512),
    BaniviSticker("ok", "好的", "OK", R.drawable.banivi_ok_512),
    BaniviSticker("wave", "挥手", "Wave", R.drawable.banivi_wave_512),
    BaniviSticker("shy", "害羞", "Shy", R.drawable.banivi_shy_512),
    BaniviSticker("think", "思考", "Think", R.drawable.banivi_think_512),
    BaniviSticker("sleep", "睡觉", "Sleep", R.drawable.banivi_sleep_512),
    BaniviSticker("b_wink", "眨眼", "Wink", R.drawable.banivi_stk_b_wink),
    BaniviSticker("blocked_rage", "生气", "Rage", R.drawable.banivi_stk_blocked_rage),
    BaniviSticker("doge_cry", "哭哭", "Cry", R.drawable.banivi_stk_doge_cry),
    BaniviSticker("doge_fa_feng", "发疯", "Going wild", R.drawable.banivi_stk_doge_fa_feng),
    BaniviSticker("doge_wuyu", "无语", "Speechless", R.drawable.banivi_stk_doge_wuyu),
    BaniviSticker("user_thanks", "谢谢", "Thanks", R.drawable.banivi_stk_user_thanks),
)
