/*
 * Custom layout that lets the user pick a jump-rope mode and its target, and keeps that choice in
 * the "SportPanel" preferences. Construction reads two integer arrays from XML attributes, then
 * loadPref turns the stored values back into indices. On attach, initPanel wires the mode and step
 * buttons, and each press changes settings, marks them dirty and redraws through show(). On
 * detach, dirty settings are saved. setStartCallback reports the target value chosen at the moment
 * Start is pressed.
 */
package com.cytenix.skip

import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class SportPanel(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
    LinearLayout(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Set by every button press and cleared by savePref, so onDetachedFromWindow writes only after
     * the user changed something.
     */
    private var isDataDirty: Boolean = false
    /**
     * Holds positions in durationArray and countArray, not the values themselves. The mode decides
     * which index is used.
     */
    private var settings: SportPanelSettings
    private val sportType = SportType.JumpRope
    private var durationArray: IntArray? = null
    private var countArray: IntArray? = null
    private val pref: SharedPreferences

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null)

    init {
        settings = SportPanelSettings(SportMode.Timing, 1, 1)
        isDataDirty = false
        pref = context.getSharedPreferences("SportPanel", Context.MODE_PRIVATE)
        context.obtainStyledAttributes(attrs, R.styleable.SportPanel).apply {
            // A missing attribute yields id 0, which getIntArray cannot resolve.
            durationArray = context.resources.getIntArray(getResourceId(R.styleable.SportPanel_durationArray, 0))
            countArray = context.resources.getIntArray(getResourceId(R.styleable.SportPanel_countArray, 0))
            recycle()
        }
        loadPref()
    }

    /**
     * Returns the first position whose element equals num, or defVal when none does. For [30, 60,
     * 120], 60 gives 1 and 45 gives defVal.
     */
    private fun indexOfArray(arr: IntArray, num: Int, defVal: Int): Int {
        var v = defVal
        for(i in arr.indices) {
            if(arr[i] == num) {
                v = i
                break
            }
        }
        return v
    }

    /**
     * Keys carry the sport type, and the duration and achievement keys also carry the mode, so
     * only the stored mode's values are restored. An unknown mode name throws in valueOf and falls
     * back to Timing. A stored value missing from its array falls back to index 0.
     */
    private fun loadPref() {
        val mode = try {
            SportMode.valueOf(pref.getString("$sportType.mode", SportMode.Timing.toString())!!)
        } catch(e: Exception) {
            Log.e("SportPreference", e.toString())
            SportMode.Timing
        }
        settings.mode = mode
        // Values are stored as floats. Adding 0.5 before truncating rounds them, so 59.6 becomes
        // 60.
        val duration = (pref.getFloat("$sportType.$mode.duration", 60f) + 0.5).toInt()
        val achievement = (pref.getFloat("$sportType.$mode.achievement", 0f) + 0.5).toInt()
        settings.durationIndex = indexOfArray(durationArray!!, duration, 0)
        settings.countIndex = indexOfArray(countArray!!, achievement, 0)
    }

    /**
     * Writes the selected array values, not the indices, so loadPref can find them again even if
     * the array order changes. apply() commits in the background.
     */
    private fun savePref() {
        pref.edit().apply {
            val mode = settings.mode
            putString("$sportType.mode", mode.toString())
            putFloat("$sportType.$mode.duration", durationArray!![settings.durationIndex].toFloat())
            putFloat("$sportType.$mode.achievement", countArray!![settings.countIndex].toFloat())
            apply()
        }
        isDataDirty = false
    }

    /**
     * The standard is read when Start is clicked, so it reflects the latest selection. It is the
     * durationArray value for Timing, the countArray value for FixedCount, and -1 for Free.
     */
    fun setStartCallback(callback: (SportType, SportMode, Long) -> Unit) {
        findViewById<Button>(R.id.buttonStart).setOnClickListener {
            val standard = if(settings.mode == SportMode.Timing)
                durationArray!![settings.durationIndex].toLong()
            else if(settings.mode == SportMode.FixedCount)
                countArray!![settings.countIndex].toLong()
            else -1L // free
            callback(SportType.JumpRope, settings.mode, standard)
        }
    }

    private fun initPanel(panelSettings: SportPanelSettings) {
        // If either array is null or empty, no button is wired and nothing is shown. This guard
        // also keeps the modulo steps below from dividing by zero.
        if(durationArray == null || durationArray!!.isEmpty() || countArray == null || countArray!!.isEmpty()) {
            return
        }
        settings = panelSettings
        findViewById<Button>(R.id.sportPanelAdd).setOnClickListener { _: View? ->
            isDataDirty = true
            if(settings.mode == SportMode.Timing) {
                // The index wraps forward. With 4 entries, index 3 goes to 0.
                settings.durationIndex = (settings.durationIndex + 1) % durationArray!!.size
            } else if(settings.mode == SportMode.FixedCount) {
                settings.countIndex = (settings.countIndex + 1) % countArray!!.size
            }
            show()
        }
        findViewById<Button>(R.id.sportPanelReduce).setOnClickListener { _: View? ->
            isDataDirty = true
            if(settings.mode == SportMode.Timing) {
                // Adding size first keeps the left operand non-negative, because Kotlin's % keeps
                // the dividend's sign. With 4 entries, index 0 goes to 3, not -1. In Free mode
                // neither index changes, but the data is still marked dirty.
                settings.durationIndex = (settings.durationIndex + durationArray!!.size - 1) % durationArray!!.size
            } else if(settings.mode == SportMode.FixedCount) {
                settings.countIndex = (settings.countIndex + countArray!!.size - 1) % countArray!!.size
            }
            show()
        }
        findViewById<Button>(R.id.sportPanelTiming).setOnClickListener { _: View? ->
            isDataDirty = true
            settings.mode = SportMode.Timing
            show()
        }
        findViewById<Button>(R.id.sportPanelFixCount).setOnClickListener { _: View? ->
            isDataDirty = true
            settings.mode = SportMode.FixedCount
            show()
        }
        findViewById<Button>(R.id.sportPanelFree).setOnClickListener { _: View? ->
            isDataDirty = true
            settings.mode = SportMode.Free
            show()
        }
        show()
    }

    /**
     * Colours the selected mode button orange and the others gray, then writes the current value
     * into sportPanelText.
     */
    private fun show() {
        val values: IntArray?
        val valueIndex: Int
        if(settings.mode == SportMode.Timing) {
            findViewById<Button>(R.id.sportPanelTiming).setTextColor(resources.getColor(R.color.orange))
            findViewById<Button>(R.id.sportPanelFixCount).setTextColor(resources.getColor(R.color.little_gray))
            findViewById<Button>(R.id.sportPanelFree).setTextColor(resources.getColor(R.color.little_gray))
            values = durationArray
            valueIndex = settings.durationIndex
        } else if(settings.mode == SportMode.FixedCount) {
            findViewById<Button>(R.id.sportPanelTiming).setTextColor(resources.getColor(R.color.little_gray))
            findViewById<Button>(R.id.sportPanelFixCount).setTextColor(resources.getColor(R.color.orange))
            findViewById<Button>(R.id.sportPanelFree).setTextColor(resources.getColor(R.color.little_gray))
            values = countArray
            valueIndex = settings.countIndex
        } else if(settings.mode == SportMode.Free) {
            findViewById<Button>(R.id.sportPanelTiming).setTextColor(resources.getColor(R.color.little_gray))
            findViewById<Button>(R.id.sportPanelFixCount).setTextColor(resources.getColor(R.color.little_gray))
            findViewById<Button>(R.id.sportPanelFree).setTextColor(resources.getColor(R.color.orange))
            values = null
            valueIndex = 0
        } else {
            values = null
            valueIndex = 0
        }
        if(settings.mode == SportMode.Free) {
            findViewById<TextView>(R.id.sportPanelText)?.apply {
                // Free mode has no target, so it shows an infinity sign instead of a value.
                text = "∞"
            }
        } else {
            values ?: return
            if(values.isEmpty()) return
            var index = valueIndex
            // An out-of-range index wraps around. With 4 entries, index 5 shows entry 1.
            if(index >= values.size) index %= values.size
            findViewById<TextView>(R.id.sportPanelText)?.apply {
                if(settings.mode == SportMode.Timing) {
                    // Timing values are formatted through TimeTool.seconds2String, while counts
                    // are shown as plain numbers.
                    text = TimeTool.seconds2String(values[index])
                } else if(settings.mode == SportMode.FixedCount) {
                    text = values[index].toString()
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Wiring waits for attach so that findViewById can reach the child views. Every attach
        // sets the listeners again, replacing the earlier ones.
        initPanel(settings)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if(isDataDirty) {
            savePref()
        }
    }
}
