/*
 * Robolectric checks that the generated view bindings inflate their layouts and that
 * BitmapResource draws its icons. The first test compares the id of each binding's named view with
 * the id in the layout. For the two item layouts it only inflates them, to show they load. The
 * second test samples one pixel from each icon.
 */
package com.cytenix.skip

import android.graphics.Color
import android.view.LayoutInflater
import com.cytenix.skip.databinding.RecordGridItemBinding
import com.cytenix.skip.databinding.SettingsSheetBinding
import com.cytenix.skip.databinding.SpinnerItemBinding
import com.cytenix.skip.databinding.SportPanelBinding
import com.cytenix.skip.databinding.TodayCountBinding
import com.cytenix.skip.databinding.TodayRecordsBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * The Robolectric application, used as the context for inflating and for BitmapResource.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun eachBindingBindsItsLayout() {
        val inflater = LayoutInflater.from(app)
        assertEquals(R.id.sportPanel, SportPanelBinding.inflate(inflater).sportPanel.id)
        assertEquals(R.id.todayCountView, TodayCountBinding.inflate(inflater).todayCountView.id)
        assertEquals(R.id.todayRecordGrid, TodayRecordsBinding.inflate(inflater).todayRecordGrid.id)
        assertEquals(R.id.bottomSettingsSheet, SettingsSheetBinding.inflate(inflater).bottomSettingsSheet.id)
        // These two layouts have no id to compare, so inflating without an exception is the check.
        RecordGridItemBinding.inflate(inflater)
        SpinnerItemBinding.inflate(inflater)
    }

    @Test
    fun bitmapResourceRastersTheIcons() {
        val icons = BitmapResource(app)
        for (icon in listOf(icons.restart, icons.switchCamera, icons.settings)) {
            // Pixel (64, 64) must not be fully transparent. getPixel also needs each icon to be at
            // least 65 pixels across and high.
            assertTrue(Color.alpha(icon.getPixel(64, 64)) > 0)
        }
    }
}
