/*
 * Names five account settings areas as fixed enum constants.
 */
package com.obtenor.android

enum class AccountSettingsSection { Security, Sync, MinorProtection, PrivacyLock, Deletion }
