/*
 * Shows today's jump totals, today's separate records and one summary row per recent day, and
 * forwards start requests from the SportPanel to the host activity. The host is cast to
 * SportStartHelper in onAttach, and onDetach clears that reference. The panel callback calls
 * through the nullable field, so a tap after detach does nothing. The data is read from
 * MainActivity's lists on every onStart and pushed into TextViews and two GridViews, so the screen
 * reflects whatever the activity holds each time it becomes visible.
 */
package com.cytenix.skip

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Date

class HomeFragment : Fragment() {
    private var sportStartHelper: SportStartHelper? = null
    /**
     * A zero summary is shown only until onStart replaces it with MainActivity's value.
     */
    private var todaySportSummary:SportSummary = SportSummary(0,0,0)
    private var todaySportRecordList = ArrayList<SportRecord>()
    private var recentDaySummaryList = ArrayList<SportSummary>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    )= inflater.inflate(R.layout.fragment_home, container, false)?.apply {
            findViewById<SportPanel>(R.id.sportPanel)?.apply {
                setStartCallback{
                        // The panel supplies no preferences, so null is passed as the last
                        // argument.
                        sportType, sportMode, standard -> sportStartHelper?.onSportStart(sportType, sportMode, standard, null)
                }
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        sportStartHelper = context as SportStartHelper
    }

    private fun showTodaySportSummary(todaySportSummary:SportSummary){
        view?.findViewById<TextView>(R.id.todaySportTimes)?.text = todaySportSummary.times.toString()
        view?.findViewById<TextView>(R.id.todaySportAchievement)?.text = todaySportSummary.achievement.toString()
        // Integer division truncates to whole seconds, so 90500 ms becomes 90 s before formatting.
        view?.findViewById<TextView>(R.id.todaySportDuration)?.text = TimeTool.seconds2Standard((todaySportSummary.durationMillis / 1000).toInt())

        // This is the achievement per minute, rounded by adding 0.5 before truncation. For
        // example, 120 over 90000 ms gives 120 × 60000 / 90000 = 80, and 80.5 truncates to 80. The
        // guard shows 0 for a day with no duration instead of dividing by zero.
        val speed = if(todaySportSummary.durationMillis > 0){
            (todaySportSummary.achievement * 1000.0 * 60.0/ (todaySportSummary.durationMillis) + 0.5).toInt()
        } else 0
        view?.findViewById<TextView>(R.id.todaySportSpeed)?.text = speed.toString()
    }

    private fun showTodaySportList(todaySportRecordList:ArrayList<SportRecord>){
        // The list is flat, with three cells per record in the order time of day, achievement,
        // duration.
        val items = ArrayList<String>()
        for(i in 0 until todaySportRecordList.size){
            val record = todaySportRecordList[i]
            // The pattern formats with the device's default time zone and locale.
            val timeStamp = SimpleDateFormat("HH:mm:ss").format(Date(record.timestampMillis))
            val duration = TimeTool.seconds2Standard((record.durationMillis / 1000).toInt())
            val achievement = record.achievement.toString()
            items.add(timeStamp)
            items.add(achievement)
            items.add(duration)
        }

        view?.findViewById<GridView>(R.id.todayRecordGrid)?.adapter = ArrayAdapter(requireContext(),R.layout.record_grid_item,items)
    }

    private fun showRecentDaySummaryList(recentDaySummaryList:ArrayList<SportSummary>){
        val items = ArrayList<String>()
        // Dates come from position, not from the data. Entry 0 is labeled today, and each later
        // entry is 86400000 ms (24 h) earlier. With three entries the labels are today, yesterday
        // and the day before.
        var timeStamp = System.currentTimeMillis()
        for(i in 0 until recentDaySummaryList.size){
            val recentDaySummary = recentDaySummaryList[i]
            val times = recentDaySummary.times.toString()
            val date = SimpleDateFormat("yyyy-MM-dd").format(Date(timeStamp))
            val duration = TimeTool.seconds2Standard((recentDaySummary.durationMillis / 1000).toInt())
            val achievement = recentDaySummary.achievement.toString()
            items.add(date)
            items.add(achievement)
            items.add(duration)
            timeStamp-=86400000L
        }
        view?.findViewById<GridView>(R.id.recentDayRecordGrid)?.adapter = ArrayAdapter(requireContext(),R.layout.record_grid_item,items)
    }

    override fun onStart() {
        super.onStart()
        // Each cast assumes the host is MainActivity and throws otherwise.
        todaySportSummary = (context as MainActivity).todaySportSummary
        showTodaySportSummary(todaySportSummary)

        todaySportRecordList = (context as MainActivity).todayRecordList
        recentDaySummaryList = (context as MainActivity).recentSummaryList
        showTodaySportList(todaySportRecordList)
        showRecentDaySummaryList(recentDaySummaryList)
    }

    override fun onDetach() {
        super.onDetach()
        sportStartHelper = null
    }
}
