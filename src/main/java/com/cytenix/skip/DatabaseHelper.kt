package com.cytenix.skip

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.util.Calendar

class DatabaseHelper(val context: Context, name: String, version: Int) :
    SQLiteOpenHelper(context, name, null, version) {
    private val sportTable = "SportRecord"
    private val timestampField = "timestamp"
    private val sportIdField = "sportId"
    private val achievementField = "achievement"
    private val durationMillisField = "durationMillis"
    private val modeField = "mode"
    private val noteField = "note"
    /**
     * The timestamp is the primary key, so two records in the same millisecond collide and the
     * second insert returns -1.
     */
    private val createSkipCountSql:String = (
            "create table " +
                    sportTable +
                    " (" +
                    timestampField + " TIMESTAMP primary key," +
                    sportIdField + " INTEGER  key," +
                    achievementField + " INTEGER," +
                    durationMillisField + " INTEGER," +
                    modeField + " INTEGER," +
                    noteField + " TEXT)"
            )

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(createSkipCountSql)
    }

    /**
     * Any version change drops the table, and all stored records are lost.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL("drop table if exists $sportTable")
        onCreate(db)
    }

    /**
     * Returns the new row id. Returns -1 if the insert fails or throws.
     */
    fun insertSportRecord(sportRecord: SportRecord):Long{
        try {
            val db = writableDatabase
            val values = ContentValues()
            values.put(timestampField, sportRecord.timestampMillis)
            values.put(sportIdField, sportRecord.type.value)
            values.put(achievementField, sportRecord.achievement)
            values.put(durationMillisField, sportRecord.durationMillis)
            values.put(modeField, sportRecord.mode.value)
            values.put(noteField, sportRecord.note)
            return db.insert(sportTable, null, values)
        }catch (e:Exception){
            Log.e("db",e.toString())
            return -1
        }
    }

    /**
     * Midnight at the start of today, in the device's default time zone.
     */
    private fun getTodayTimestamp():Long{
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }

    fun getTodaySportRecords(sportType:SportType) : ArrayList<SportRecord> {
        val result= ArrayList<SportRecord>()
        try {
            val db = readableDatabase
            val timestamp=getTodayTimestamp()
            val cursor = db.query(
                sportTable,
                null,
                "$timestampField>=? AND $sportIdField=?",
                arrayOf(timestamp.toString(),sportType.value.toString()),
                null,null,
                "$timestampField DESC"
            )
            // An empty result set skips the loop and yields an empty list.
            if (cursor.moveToFirst()) {
                do {
                    val currentTimestamp=cursor.getLong(cursor.getColumnIndex(timestampField))
                    val achievement=cursor.getLong(cursor.getColumnIndex(achievementField))
                    val durationMillis=cursor.getLong(cursor.getColumnIndex(durationMillisField))
                    val note=cursor.getString(cursor.getColumnIndex(noteField))
                    val mode=cursor.getInt(cursor.getColumnIndex(modeField))
                    // The stored mode.value is looked up by value, not used as an ordinal.
                    result.add(SportRecord(sportType, SportMode.values().first { it.value == mode },durationMillis,achievement,currentTimestamp,note))
                } while (cursor.moveToNext())
            }
            cursor.close()
        }catch (e:Exception){
            Log.e("db",e.toString())
        }
        return result
    }

    fun getRecentDaySportRecords(sportType:SportType, days: Int) : ArrayList<SportRecord> {
        val result= ArrayList<SportRecord>()
        try {
            val db = readableDatabase
            // Midnight minus whole days. For example, days=7 covers today plus the 7 days before
            // it.
            val timestamp=getTodayTimestamp()-days.toLong()*24*60*60*1000
            val cursor = db.query(
                sportTable,
                null,
                "$timestampField>=? AND $sportIdField=?",
                arrayOf(timestamp.toString(),sportType.value.toString()),
                null,null,
                "$timestampField DESC"
            )
            if (cursor.moveToFirst()) {
                do {
                    val currentTimestamp=cursor.getLong(cursor.getColumnIndex(timestampField))
                    val achievement=cursor.getLong(cursor.getColumnIndex(achievementField))
                    val durationMillis=cursor.getLong(cursor.getColumnIndex(durationMillisField))
                    val note=cursor.getString(cursor.getColumnIndex(noteField))
                    val mode=cursor.getInt(cursor.getColumnIndex(modeField))
                    result.add(SportRecord(sportType, SportMode.values().first { it.value == mode },durationMillis,achievement,currentTimestamp,note))
                } while (cursor.moveToNext())
            }
            cursor.close()
        }catch (e:Exception){
            Log.e("db",e.toString())
        }
        return result
    }

    /**
     * Returns days+1 buckets: index 0 is today and index i is i days ago. The loop depends on the
     * records being sorted newest first, since each bucket consumes records in order.
     */
    fun getRecentDaySummary(sportType:SportType, days: Int) :ArrayList<SportSummary> {
        val records=getRecentDaySportRecords(sportType, days)
        val result=ArrayList<SportSummary>(days+1)
        var currentTimestamp=getTodayTimestamp()
        var index=0
        val length=records.size
        repeat(days+1){
            val item=SportSummary(0,0,0)
            while (index<length){
                val record=records[index]
                // Because the rows are sorted descending, the first record before this midnight
                // belongs to an earlier day and starts the next bucket.
                if(record.timestampMillis<currentTimestamp)break
                item.times++
                item.achievement+=record.achievement
                item.durationMillis+=record.durationMillis
                ++index
            }
            result.add(item)
            // One day is 86,400,000 ms, which fits in an Int before being subtracted from the
            // Long.
            currentTimestamp-=24*60*60*1000
        }
        return result
    }

    /**
     * No records gives a summary of all zeros.
     */
    fun getTodaySummary(sportType:SportType):SportSummary{
        val records=getTodaySportRecords(sportType)
        var result=SportSummary(0,0,0)
        for (record in records){
            ++result.times
            result.durationMillis+=record.durationMillis
            result.achievement+=record.achievement
        }
        return result
    }
}
