/*
 * Receives a session start: sport type, mode, target standard and optional preferences.
 */
package com.cytenix.skip

import android.content.SharedPreferences

interface SportStartHelper {
    fun onSportStart(sportType: SportType, mode: SportMode, standard: Long, pref: SharedPreferences?)
}
