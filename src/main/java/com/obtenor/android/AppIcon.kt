/*
 * Maps a fixed set of named icons to drawable resource ids, so UI code can pass an AppIcon instead
 * of a raw Int. Every value is a shared instance built once in the companion object, and callers
 * read resId when they need the drawable. The set covers general actions, navigation icons and
 * weather conditions.
 */
package com.obtenor.android

/**
 * The private constructor stops code outside this class from wrapping arbitrary ints, so the
 * companion entries are the only way to get an instance. Because this is a data class, two
 * instances are equal exactly when their resId values match.
 */
data class AppIcon private constructor(
    val resId: Int
) {
    /**
     * Entries are created when the companion is first accessed and are reused after that, so
     * equality and identity checks against them give the same result for the life of the process.
     */
    companion object {
        val Home = AppIcon(R.drawable.ic_lucide_home)
        val Star = AppIcon(R.drawable.ic_lucide_star)
        val StarOutline = AppIcon(R.drawable.ic_lucide_star_outline)
        val Link = AppIcon(R.drawable.ic_lucide_link)
        val Share2 = AppIcon(R.drawable.ic_lucide_share_2)
        val Download = AppIcon(R.drawable.ic_lucide_download)
        val CircleArrowDown = AppIcon(R.drawable.ic_lucide_circle_arrow_down)
        val CircleArrowUp = AppIcon(R.drawable.ic_lucide_circle_arrow_up)
        val Chat = AppIcon(R.drawable.ic_lucide_message_circle)
        val You = AppIcon(R.drawable.ic_lucide_user_round)
        val Target = AppIcon(R.drawable.ic_lucide_target)
        val Database = AppIcon(R.drawable.ic_lucide_database)
        val ArrowLeft = AppIcon(R.drawable.ic_lucide_arrow_left)
        /**
         * Each of these four navigation entries has a matching Selected entry below that points at
         * a separate drawable resource.
         */
        val ChatNav = AppIcon(R.drawable.ic_nav_chat)
        val MemoryNav = AppIcon(R.drawable.ic_nav_memory)
        val GoalNav = AppIcon(R.drawable.ic_nav_goal)
        val AccountNav = AppIcon(R.drawable.ic_nav_account)
        val ChatSelected = AppIcon(R.drawable.ic_nav_chat_selected)
        val MemorySelected = AppIcon(R.drawable.ic_nav_memory_selected)
        val GoalSelected = AppIcon(R.drawable.ic_nav_goal_selected)
        val AccountSelected = AppIcon(R.drawable.ic_nav_account_selected)
        val FileText = AppIcon(R.drawable.ic_lucide_file_text)
        val Bell = AppIcon(R.drawable.ic_lucide_bell)
        val ClipboardClock = AppIcon(R.drawable.ic_lucide_clipboard_clock)
        val Globe = AppIcon(R.drawable.ic_lucide_globe_2)
        val ScanHeart = AppIcon(R.drawable.ic_lucide_scan_heart)
        val ImagePlus = AppIcon(R.drawable.ic_lucide_image_plus)
        val Laugh = AppIcon(R.drawable.ic_lucide_laugh)
        val History = AppIcon(R.drawable.ic_lucide_history)
        val Pin = AppIcon(R.drawable.ic_lucide_pin)
        val PinOff = AppIcon(R.drawable.ic_lucide_pin_off)
        val PenLine = AppIcon(R.drawable.ic_lucide_pen_line)
        val Search = AppIcon(R.drawable.ic_lucide_search)
        val Plus = AppIcon(R.drawable.ic_lucide_plus)
        val MonitorSmartphone = AppIcon(R.drawable.ic_lucide_monitor_smartphone)
        val QrCode = AppIcon(R.drawable.ic_lucide_qr_code)
        val ScanLine = AppIcon(R.drawable.ic_lucide_scan_line)
        val RefreshCw = AppIcon(R.drawable.ic_lucide_refresh_cw)
        val Send = AppIcon(R.drawable.ic_lucide_send_horizontal)
        val Server = AppIcon(R.drawable.ic_lucide_server)
        val ShieldCheck = AppIcon(R.drawable.ic_lucide_shield_check)
        val SlidersHorizontal = AppIcon(R.drawable.ic_lucide_sliders_horizontal)
        val SwatchBook = AppIcon(R.drawable.ic_lucide_swatch_book)
        val Settings = AppIcon(R.drawable.ic_lucide_settings)
        val Mic = AppIcon(R.drawable.ic_lucide_mic)
        val Trash = AppIcon(R.drawable.ic_lucide_trash_2)
        val CheckSquare = AppIcon(R.drawable.ic_lucide_square_check)
        val UserRoundCog = AppIcon(R.drawable.ic_lucide_user_round_cog)
        val Crown = AppIcon(R.drawable.ic_lucide_crown)
        val Coins = AppIcon(R.drawable.ic_lucide_coins)
        val Languages = AppIcon(R.drawable.ic_lucide_languages)
        /**
         * The weather entries form their own group of seven conditions, from sunny through
         * thunderstorm, and each one has its own drawable.
         */
        val WeatherSunny = AppIcon(R.drawable.ic_weather_sunny)
        val WeatherPartlyCloudy = AppIcon(R.drawable.ic_weather_partly_cloudy)
        val WeatherOvercast = AppIcon(R.drawable.ic_weather_overcast)
        val WeatherFog = AppIcon(R.drawable.ic_weather_fog)
        val WeatherRain = AppIcon(R.drawable.ic_weather_rain)
        val WeatherSnow = AppIcon(R.drawable.ic_weather_snow)
        val WeatherThunderstorm = AppIcon(R.drawable.ic_weather_thunderstorm)
    }
}
