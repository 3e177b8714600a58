package com.obtenor.android

/**
 * How the app is signed in; key is the value stored in preferences and sent as account_mode.
 */
enum class AccountMode(val key: String) {
    Guest("guest"),
    Registered("registered"),
    Admin("admin");

    companion object {
        /**
         * An unknown or blank key falls back to Guest.
         */
        fun fromKey(key: String): AccountMode = entries.firstOrNull { it.key == key.trim() } ?: Guest
    }
}
