package com.cytenix.skip

/**
 * Compile-time constants, so changing any of them needs a rebuild.
 */
object Global{
    const val sportSettingsPreferencesName="SportSettings"
    const val isDebug=false
    const val needVisit=true
    const val salt="SALT_PLACEHOLDER"
    const val issuer="1"
}
