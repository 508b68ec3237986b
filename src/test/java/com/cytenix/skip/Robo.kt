package com.cytenix.skip

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.viewpager2.widget.ViewPager2
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs what other threads posted to the main thread. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Timers and the camera run in real time: pump the main looper until [done] holds. */
fun pumpUntil(what: String, timeoutMillis: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        idle()
        Thread.sleep(10)
    }
}

fun settingsPref() = RuntimeEnvironment.getApplication().getSharedPreferences(Global.sportSettingsPreferencesName, 0)

/** A user who agreed at an earlier start. */
fun agreed() = settingsPref().edit().putBoolean("agreed", true).commit()

fun startMain(): ActivityController<MainActivity> {
    // static state outlives a test here, unlike a process: FileProvider's cached roots point
    // into an earlier test's folders
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
}

fun MainActivity.settingsPage(): MainActivity {
    findViewById<ViewPager2>(R.id.mainPager).currentItem = FragmentPagerAdapter.PAGE_SETTINGS
    idle()
    return this
}

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun MainActivity.live() = supportFragmentManager.findFragmentById(R.id.mainContainer) as LiveFragment

fun MainActivity.liveSkip() = live().field<LiveSkipCase>("liveSkip")

fun MainActivity.stage() = liveSkip().field<LiveSkipCase.Stage>("stage")

fun <T> Any.field(name: String): T {
    val f = javaClass.getDeclaredField(name)
    f.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    return f.get(this) as T
}
