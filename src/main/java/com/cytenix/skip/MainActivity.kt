/*
 * Hosts the app in a single FrameLayout container. It shows MainFragment's pages, swaps in
 * LiveFragment for a session, and keeps today's jump-rope data from DatabaseHelper in public
 * fields that the pages read. Startup runs in order: fragment factory, content view, database,
 * records, first page, agreement dialog, then an update check that a daemon Timer repeats.
 * onSportStart hands the session settings to a new LiveFragment and pushes it on the back stack.
 * onSportFinish stores each record and reloads the fields, so the home page shows the record after
 * a return. onDestroy cancels the timer and then closes the database.
 */
package com.cytenix.skip

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentFactory
import com.cytenix.android.BackHandlerHelper
import com.cytenix.android.UpdateManager
import java.util.Timer
import kotlin.random.Random

class MainActivity : AppCompatActivity(), SportStartHelper, SportFinishHelper {
    private lateinit var databaseHelper: DatabaseHelper
    lateinit var updateManager: UpdateManager
    /**
     * A daemon timer, so it does not keep the process alive. It is cancelled in onDestroy.
     */
    private val updateTimer = Timer(true)

    /**
     * Read by HomeFragment each time it starts; loaded at start and again after each record.
     */
    var todaySportSummary = SportSummary(0, 0, 0)
    /**
     * Replaced as a whole by loadRecords rather than appended to.
     */
    var todayRecordList = ArrayList<SportRecord>()
    var recentSummaryList = ArrayList<SportSummary>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // LiveFragment takes this activity: the system makes it again through this factory
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            // Every other class name falls through to the default factory.
            override fun instantiate(classLoader: ClassLoader, className: String) =
                if (className == LiveFragment::class.java.name) LiveFragment(this@MainActivity) else super.instantiate(classLoader, className)
        }
        // The factory is set before super.onCreate because super recreates saved fragments.
        // Without the factory in place, a restored LiveFragment would not get this activity.
        super.onCreate(savedInstanceState)
        // The container is built in code. Its fixed id lets the fragment manager put restored
        // fragments back into it.
        setContentView(FrameLayout(this).apply { id = R.id.mainContainer })
        // The database is opened before loadRecords, which reads from it.
        databaseHelper = DatabaseHelper(this, "sport.db", 1)
        loadRecords()
        // Runs only on a fresh start. After recreation the fragment manager has already restored
        // the shown fragment, and replacing it here would drop a running LiveFragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.mainContainer, MainFragment()).commit()
        }
        val pref = getSharedPreferences(Global.sportSettingsPreferencesName, MODE_PRIVATE)
        // The dialog shows until onAgree stores the flag. Rejecting finishes the activity without
        // storing it, so the next start asks again.
        if (!pref.getBoolean(agreedKey, false)) {
            object : AgreeDialog(this) {
                override fun onAgree() {
                    super.onAgree()
                    pref.edit().putBoolean(agreedKey, true).apply()
                }

                override fun onReject() {
                    super.onReject()
                    finish()
                }
            }.show()
        }
        // The update URL comes from resources, and the user id comes from the same preferences as
        // the agreement flag.
        updateManager = UpdateManager(getString(R.string.updateUrl), userId(pref), this)
        updateManager.tryUpdate()
        // run() asks again only while a forced update is pending
        updateTimer.schedule(updateManager, updatePeriodMillis, updatePeriodMillis)
    }

    override fun onDestroy() {
        // Cancelled first so that no update check runs after the activity is gone.
        updateTimer.cancel()
        databaseHelper.close()
        super.onDestroy()
    }

    /**
     * The app has no accounts: a number drawn at the first start stands for the user.
     */
    private fun userId(pref: SharedPreferences): Long {
        // The number is written only when the key is absent, so every later start reads the same
        // value.
        if (!pref.contains(userIdKey)) {
            // Drawn once from 0 until 1,000,000. apply() updates the in-memory preferences at
            // once, so the read below already sees the value, and the default 0 is not what it
            // returns.
            pref.edit().putLong(userIdKey, Random.nextLong(0, 1_000_000)).apply()
        }
        return pref.getLong(userIdKey, 0)
    }

    private fun loadRecords() {
        // All three reads are for jump rope only.
        todaySportSummary = databaseHelper.getTodaySummary(SportType.JumpRope)
        todayRecordList = databaseHelper.getTodaySportRecords(SportType.JumpRope)
        // The last argument asks for six recent days.
        recentSummaryList = databaseHelper.getRecentDaySummary(SportType.JumpRope, 6)
    }

    override fun onSportStart(sportType: SportType, mode: SportMode, standard: Long, pref: SharedPreferences?) {
        // Each session gets a new fragment, built with the same constructor the factory uses on
        // recreation.
        val liveFragment = LiveFragment(this)
        // LiveFragment hands these on in onViewCreated, so they must come first.
        liveFragment.onSportStart(sportType, mode, standard, pref)
        // Added to the back stack so that back returns to MainFragment.
        supportFragmentManager.beginTransaction()
            .replace(R.id.mainContainer, liveFragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Called on the camera analyzer's thread when a session ends.
     */
    override fun onSportFinish(record: SportRecord) {
        databaseHelper.insertSportRecord(record)
        // Reloading rather than appending keeps the summary, the list and the recent days in step
        // with what the database returns.
        loadRecords()
    }

    override fun onBackPressed() {
        // BackHandlerHelper gets the first chance. Only when it returns false does the default
        // back run, which pops LiveFragment off the back stack.
        if (!BackHandlerHelper.handleBackPress(this)) {
            super.onBackPressed()
        }
    }

    companion object {
        private const val agreedKey = "agreed"
        private const val userIdKey = "userId"
        /**
         * One minute between repeated update checks, which also delays the first timer run.
         */
        private const val updatePeriodMillis = 60_000L
    }
}
