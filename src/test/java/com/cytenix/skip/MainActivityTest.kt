/*
 * Robolectric tests that drive MainActivity through the package's helpers (startMain, click, idle,
 * field). They check the agreement dialog, the sport panel, recreation, and the home totals. Tests
 * that need the home screen call agreed() first so that no dialog gets in the way. The dialog
 * tests start from empty preferences.
 */
package com.cytenix.skip

import android.webkit.WebView
import android.widget.Button
import android.widget.GridView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * ShadowDialog lists every dialog ever shown, so only those still showing are kept.
     */
    private fun showing() = ShadowDialog.getShownDialogs().filter { it.isShowing }

    @Test
    fun firstStartAsksForAgreementOnce() {
        val first = startMain()
        // On a first start, exactly one dialog shows, and it is the agreement.
        val dialog = showing().single() as AgreeDialog
        val agree = dialog.findViewById<Button>(R.id.button_agree)
        assertTrue(agree.isShown)
        agree.performClick()
        assertFalse(dialog.isShowing)
        // The first activity is torn down before the second start, so the check rests on the
        // stored flag, not on the old instance.
        first.pause().stop().destroy()

        startMain()
        assertTrue(showing().isEmpty())
    }

    @Test
    fun rejectClosesTheApp() {
        val activity = startMain().get()
        (showing().single() as AgreeDialog).findViewById<Button>(R.id.button_reject).performClick()
        assertTrue(activity.isFinishing)
        // Rejecting finishes the activity and must not store the flag.
        assertFalse(settingsPref().getBoolean("agreed", false))
    }

    @Test
    fun agreementLinksOpenTheirTexts() {
        val activity = startMain().get()
        val dialog = showing().single() as AgreeDialog
        val web = dialog.findViewById<WebView>(R.id.webViewAgree)
        for ((link, text) in listOf("user_agreement" to R.string.htmlUserAgreement, "privacy_policy" to R.string.htmlPrivacyPolicy)) {
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "app://skip/$link"))
            // Runs posted work before the latest dialog is read.
            idle()
            val html = ShadowDialog.getLatestDialog() as ShowHtmlDialog
            // The html dialog loads the matching string as data with a base URL.
            assertEquals(activity.getString(text), shadowOf(html.findViewById<WebView>(R.id.webViewShowHtml)).lastLoadDataWithBaseURL.data)
            html.findViewById<Button>(R.id.button_back).performClick()
            assertFalse(html.isShowing)
        }
        // Closing each html text returns to the agreement, which is still open.
        assertTrue(dialog.isShowing)
    }

    @Test
    fun panelStepsTargetsAndStartHandsThemToTheLiveScreen() {
        agreed()
        val activity = startMain().get()
        val text = activity.findViewById<TextView>(R.id.sportPanelText)
        // Timing targets step through a list that wraps at both ends. Three reductions from 2:00
        // pass the lowest value and land on 5:00, and one addition from 5:00 lands on 0:30.
        assertEquals("1:00", text.text)
        activity.click(R.id.sportPanelAdd)
        assertEquals("2:00", text.text)
        repeat(3) { activity.click(R.id.sportPanelReduce) }
        assertEquals("5:00", text.text)
        activity.click(R.id.sportPanelAdd)
        assertEquals("0:30", text.text)
        // Each mode shows its own target: fixed count shows 50, and free shows ∞.
        activity.click(R.id.sportPanelFixCount)
        assertEquals("50", text.text)
        activity.click(R.id.sportPanelFree)
        assertEquals("∞", text.text)
        activity.click(R.id.buttonStart)

        val live = activity.live()
        assertEquals(SportMode.Free, live.field<SportMode>("sportMode"))
        // Free mode hands on -1 as the standard, whatever timing target was shown before.
        assertEquals(-1L, live.field<Long>("standard"))
    }

    @Test
    fun pagesAndTheLiveScreenComeBackWhenTheSystemMakesThemAgain() {
        agreed()
        val controller = startMain()
        // The first recreate covers the pages. The second, made after start, covers LiveFragment
        // through the activity's factory.
        controller.recreate()
        idle()
        controller.get().click(R.id.sportPanelFixCount)
        controller.get().click(R.id.buttonStart)
        controller.recreate()
        idle()
        val liveSkip = controller.get().liveSkip()
        // The restored LiveSkipCase keeps the fixed-count mode and the count of 50 chosen before
        // recreation.
        assertEquals(SportMode.FixedCount, liveSkip.field<SportMode>("prefSkipMode"))
        assertEquals(50, liveSkip.field<Int>("prefCounting"))
    }

    @Test
    fun choiceIsKeptForTheNextStart() {
        agreed()
        val first = startMain()
        first.get().click(R.id.sportPanelFixCount)
        // Fixed count 50 plus one step gives 100. The next start shows 100 and hands it on as the
        // standard.
        first.get().click(R.id.sportPanelAdd)
        first.pause().stop().destroy()

        val activity = startMain().get()
        assertEquals("100", activity.findViewById<TextView>(R.id.sportPanelText).text)
        activity.click(R.id.buttonStart)
        val live = activity.live()
        assertEquals(SportMode.FixedCount, live.field<SportMode>("sportMode"))
        assertEquals(100L, live.field<Long>("standard"))
    }

    @Test
    fun finishedRecordsShowOnHomeAfterBackFromTheLiveScreen() {
        agreed()
        val activity = startMain().get()
        activity.click(R.id.buttonStart)
        val now = System.currentTimeMillis()
        // Three sessions fall today: 120 + 50 + 130 = 300 jumps over 60 + 30 + 90 = 180 s. That
        // gives 3 times, 300 jumps, 00:03:00 and a speed of 300 / 3 min = 100.
        activity.onSportFinish(SportRecord(SportType.JumpRope, SportMode.Timing, 60_000, 120, now - 3000, ""))
        activity.onSportFinish(SportRecord(SportType.JumpRope, SportMode.FixedCount, 30_000, 50, now - 2000, ""))
        // Free is stored as 3: read back by value, it must not cut the list short
        activity.onSportFinish(SportRecord(SportType.JumpRope, SportMode.Free, 90_000, 130, now - 1000, ""))
        // Two days back, this session counts in the recent grid but not in today's totals.
        activity.onSportFinish(SportRecord(SportType.JumpRope, SportMode.Timing, 60_000, 100, now - 2 * 86_400_000L, ""))

        // Back pops LiveFragment, and the home page then reads the lists that each onSportFinish
        // reloaded.
        activity.onBackPressed()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.mainContainer) is MainFragment)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("3", text(R.id.todaySportTimes))
        assertEquals("300", text(R.id.todaySportAchievement))
        assertEquals("00:03:00", text(R.id.todaySportDuration))
        assertEquals("100", text(R.id.todaySportSpeed))
        val today = activity.findViewById<GridView>(R.id.todayRecordGrid).adapter
        // The grid has rows of three cells, newest first, with the count in the second cell. The
        // first row's third cell holds the 90 s free run.
        assertEquals(listOf("130", "50", "120"), (0 until today.count step 3).map { today.getItem(it + 1) })
        assertEquals("00:01:30", today.getItem(2))
        val recent = activity.findViewById<GridView>(R.id.recentDayRecordGrid).adapter
        assertEquals(21, recent.count)
        // There are 21 cells in rows of three. The second cell of the first three rows reads 300
        // today, 0 yesterday and 100 two days ago.
        assertEquals(listOf("300", "0", "100"), listOf(1, 4, 7).map { recent.getItem(it) })
    }
}
