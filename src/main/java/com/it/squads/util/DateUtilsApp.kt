/*
 * Turns timestamps in several shapes (epoch seconds, epoch milliseconds, formatted text, a JSON
 * object with a "sec" field) into Calendar or Date values and back into display strings, and
 * answers calendar questions such as today, yesterday, this week or this month. parseDate works
 * out the shape of its input and hands numeric text to getDateFromSecond and formatted text to
 * getDateFromString; getUTCFormattedDateTimeString builds on parseDate. The object keeps only
 * constants, but some methods change the time zone of the SimpleDateFormat passed in and leave it
 * changed. Most methods catch their own exceptions and fall back to the current time, the input
 * string or "N/A".
 */
package com.it.squads.util

import android.annotation.SuppressLint
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Every method builds a fresh Calendar from Calendar.getInstance(), so fields such as day and hour
 * follow the device's default time zone unless a formatter's zone is set.
 */
object DateUtilsApp {
    //Constants from this Util
    private const val SECOND_MILLIS = 1000
    private const val MINUTE_MILLIS = 60 * SECOND_MILLIS
    private const val HOUR_MILLIS = 60 * MINUTE_MILLIS
    private const val DAY_MILLIS = 24 * HOUR_MILLIS
    /**
     * The largest value, 604,800,000, still fits in Int; callers compare these with Long
     * differences.
     */
    private const val WEEK_MILLIS = 7 * DAY_MILLIS


    //Constants from this Util for Json to Object parsing
    private val DATE_SECOND = "sec"



    //Calendar from a seconds string
    fun getCalenderFromSecond(dateTimeSecond: String): Calendar {
        // Starts at the current time, so empty or non-numeric input (toLong throws, and the
        // exception is caught) returns now; "1700000000" becomes 1,700,000,000,000 ms.
        val cal: Calendar = Calendar.getInstance()
        try {
            if (!TextUtils.isEmpty(dateTimeSecond)) {
                cal.timeInMillis = dateTimeSecond.toLong() * SECOND_MILLIS
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cal
    }

    //Get Date From Second
    private fun getDateFromSecond(dateTimeSecond: String): Date {
        // Same conversion as getCalenderFromSecond, returning a Date; parseDate uses it for
        // numeric and "sec" input.
        val cal: Calendar = Calendar.getInstance()
        try {
            if (!TextUtils.isEmpty(dateTimeSecond)) {
                cal.timeInMillis = dateTimeSecond.toLong() * SECOND_MILLIS
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cal.time
    }

    //UTC Time Format
    fun getUTCFormattedDateTimeString(
        sdf: SimpleDateFormat,
        date: Date?
    ): String {
        // The formatter is switched to UTC and stays that way for later callers; null gives "",
        // and a format failure falls back to Date.toString().
        return try {
            if (date == null) "" else {
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                return sdf.format(date)
            }
        } catch (e: Exception) {
            date!!.toString()
        }
    }

    //UTC Time Format
    fun getUTCFormattedDateTimeString(sdf: SimpleDateFormat, date: String): String {
        // The text is first read by parseDate and then printed in UTC; if parseDate returns null
        // or formatting throws, the catch hands back the input string unchanged.
        return try {
            if (date.isEmpty()) "" else {
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                return sdf.format(parseDate(date))
            }
        } catch (e: Exception) {
            date
        }
    }

    /**
     * Uses whatever time zone the formatter already has.
     */
    fun getFormattedDateTimeString(sdf: SimpleDateFormat, date: Date?): String {
        return try {
            if (date == null) "" else {
                sdf.format(date)
            }
        } catch (e: Exception) {
            date!!.toString()
        }
    }

    //Format a seconds string, falling back to the input
    fun getFormattedDateTimeString(sdf: SimpleDateFormat, dateTimeSecond: String): String {
        // Reads the text as epoch seconds; unlike getCalenderFromSecond, empty or non-numeric text
        // is returned as it is, not replaced by the current time.
        val cal: Calendar = Calendar.getInstance()
        return try {
            cal.timeInMillis = dateTimeSecond.toLong() * SECOND_MILLIS
            sdf.format(cal.time)
        } catch (e: Exception) {
            e.printStackTrace()
            dateTimeSecond
        }
    }

    /**
     * If parsing fails, the calendar keeps the current time.
     */
    fun getCalenderFromString(sdf: SimpleDateFormat, dateTimeString: String): Calendar {
        val calendar: Calendar = Calendar.getInstance()
        try {
            calendar.time = sdf.parse(dateTimeString)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return calendar
    }

    /**
     * Text with no offset is read as UTC. The result is then formatted and parsed again in the
     * device zone, and the formatter is left in that zone. On any failure the current time is
     * returned.
     */
    fun getDateFromString(sdf: SimpleDateFormat, dateTimeString: String): Date {
        val calendar: Calendar = Calendar.getInstance()
        try {
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            calendar.time = sdf.parse(dateTimeString)
            val date = sdf.parse(dateTimeString)
            sdf.timeZone = TimeZone.getDefault()
            calendar.time = sdf.parse(sdf.format(date))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return calendar.time
    }

    fun isYesterday(dateTimeMS: Long): Boolean {
        val calCurrent: Calendar = Calendar.getInstance()
        val calDate: Calendar = Calendar.getInstance()
        calDate.timeInMillis = dateTimeMS
        // Today is stepped back one day, so month and year ends roll over.
        calCurrent.add(Calendar.DATE, -1)

        // Comparing day of year together with year pins one calendar day in the device zone; time
        // of day plays no part.
        val calCurrentDay: Int = calCurrent[Calendar.DAY_OF_YEAR]
        val calDateDay: Int = calDate[Calendar.DAY_OF_YEAR]

        return calCurrent[Calendar.YEAR] == calDate[Calendar.YEAR] && calCurrentDay - calDateDay == 0
    }

    /**
     * Mirrors isYesterday but steps one day forward, so year ends roll over the same way.
     */
    fun isTomorrow(dateTimeMS: Long): Boolean {
        val calCurrent: Calendar = Calendar.getInstance()
        val calDate: Calendar = Calendar.getInstance()
        calDate.timeInMillis = dateTimeMS
        calCurrent.add(Calendar.DATE, 1)

        val calCurrentDay: Int = calCurrent[Calendar.DAY_OF_YEAR]
        val calDateDay: Int = calDate[Calendar.DAY_OF_YEAR]

        return calCurrent[Calendar.YEAR] == calDate[Calendar.YEAR] && calCurrentDay - calDateDay == 0
    }

    /**
     * Same comparison with no shift.
     */
    fun isToday(dateTimeMS: Long): Boolean {
        val calCurrent: Calendar = Calendar.getInstance()
        val calDate: Calendar = Calendar.getInstance()
        calDate.timeInMillis = dateTimeMS

        val calCurrentDay: Int = calCurrent[Calendar.DAY_OF_YEAR]
        val calDateDay: Int = calDate[Calendar.DAY_OF_YEAR]
        return calCurrent[Calendar.YEAR] == calDate[Calendar.YEAR] && calCurrentDay - calDateDay == 0
    }


    /**
     * Midnight of the given day in the device zone.
     */
    fun getStartOfDay(date: Date): Date {
        val calendar: Calendar = Calendar.getInstance()
        calendar.time = date
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.time
    }

    /**
     * Last millisecond of the day, so a check against this bound still includes events at
     * 23:59:59.
     */
    fun getEndOfDay(date: Date): Date {
        val calendar: Calendar = Calendar.getInstance()
        calendar.time = date
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 999
        return calendar.time
    }

    @SuppressLint("SimpleDateFormat")
    fun parseDate(dateString: String): Date? {
        // Starts as now; every path that fails to read the text, including a JSON object without
        // "sec", returns this current time, not null.
        var date = Date()
        try {
            // Only empty text or the literal "null" in any case gives null.
            if (TextUtils.isEmpty(dateString)||dateString.equals("null",true)) {
                return null
            }

            // The tokenizer tells the cases apart: "[" gives an array, "{" gives an object, and
            // anything else falls to the plain-text branch.
            val jsonTokener = JSONTokener(dateString)
            val json: Any? = jsonTokener.nextValue()

            if (json is JSONArray) {
                return null
            } else if (json is JSONObject) {
                val jsonObject = JSONObject(dateString)
                date = when {
                    jsonObject.has(DATE_SECOND) -> getDateFromSecond(jsonObject.getString(
                        DATE_SECOND))
                    else -> date
                }
            } else {
                // Text that Utilities.isNumeric accepts is treated as epoch seconds, not
                // milliseconds.
                if(!TextUtils.isEmpty(dateString) && Utilities.isNumeric(dateString))
                    date = getDateFromSecond(dateString)
                else {
                    var sdf: SimpleDateFormat? = null
                    // The pattern is picked by shape. "T" with "." means ISO with milliseconds and
                    // an offset, "T" alone means ISO seconds with an offset, a space means date
                    // and time, "/" means day first, and anything else means date only.
                    if (dateString.contains("T")) {
                        sdf = when {
                            dateString.contains(".") -> {
                               SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",Locale.getDefault())
                            }
                            else -> {
                               SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.getDefault())
                            }
                        }
                    } else if (dateString.contains(" ")) {
                       sdf =
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault())
                    } else if (dateString.contains("/")) {
                        sdf = SimpleDateFormat("dd/MM/yyyy",Locale.getDefault())
                    }
                    if (sdf == null) {
                        sdf = SimpleDateFormat("yyyy-MM-dd",Locale.getDefault())
                    }
                    // Pattern letter Z needs a numeric offset, so a trailing literal Z becomes
                    // +0000. getDateFromString catches its own parse errors, so a mismatch yields
                    // the current time here.
                    var replacedDate = dateString.replace("Z$".toRegex(), "+0000")
                    date = getDateFromString(sdf, replacedDate)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return date
    }

    @SuppressLint("SimpleDateFormat")
    fun getAge(dob:Date):Int{
        val dobCal = Calendar.getInstance()
        val cur = Calendar.getInstance()
        dobCal.time = dob

        var result = cur.get(Calendar.YEAR) - dobCal.get(Calendar.YEAR)

        if (dobCal.get(Calendar.DAY_OF_YEAR) > cur.get(Calendar.DAY_OF_YEAR))
        {
            result -=1
        }
        return if(result == 0){
            1
        } else{
            result
        }
    }

    @SuppressLint("SimpleDateFormat")
    fun getTimeLog(dateTimeMS:String):String{
        var timeLog = ""
        val sdf  = SimpleDateFormat("dd MMM yyyy")
        try {
           if(TextUtils.isEmpty(dateTimeMS)){
               return "N/A"
           }

            if(dateTimeMS.equals("N/A",true)){
                return  "N/A"
            }

            val cal: Calendar = Calendar.getInstance()
           cal.timeInMillis = dateTimeMS.toLong()

           if(DateUtils.isToday(cal.timeInMillis)){
               timeLog = "Today"
           } else if(DateUtilsApp.isYesterday(cal.timeInMillis)){
               timeLog = "Yesterday"
           } else{
               timeLog = sdf.format(cal.time)
           }

        } catch (e: Exception) {
            e.printStackTrace()
            timeLog = "N/A"
        }

        return timeLog
    }

    @SuppressLint("SimpleDateFormat")
    fun getUpdateTime(dateTimeMS:String):String{
        var updateTime = ""
        val sdf  = SimpleDateFormat("hh:mm a")
        try {
            if(TextUtils.isEmpty(dateTimeMS)){
                return "N/A"
            }

            if(dateTimeMS.equals("N/A",true)){
                return "N/A"
            }

            val cal: Calendar = Calendar.getInstance()
            cal.timeInMillis = dateTimeMS.toLong()

            updateTime = sdf.format(cal.time)

        } catch (e: Exception) {
            e.printStackTrace()
            updateTime = "N/A"
        }

        return updateTime
    }

    /**
     * Milliseconds, not seconds as in getDateFromSecond; empty or invalid text gives the current
     * time.
     */
    fun getDateFromMS(dateTimeMS: String): Date {
        val cal: Calendar = Calendar.getInstance()
        try {
            if (!TextUtils.isEmpty(dateTimeMS)) {
                cal.timeInMillis = dateTimeMS.toLong()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cal.time
    }


    @SuppressLint("SimpleDateFormat")
    fun getTodayDate():String{
        val sdf = SimpleDateFormat("yyyy-MM-dd",Locale.getDefault())
        return sdf.format(Calendar.getInstance().time)
    }

    /**
     * Calendar.add carries the day across month and year ends.
     */
    fun getTomorrowDate():String{
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        var today = Calendar.getInstance()
        today.add(Calendar.DATE,1)

        return sdf.format(today.time)
    }

    fun getCurrentWeekDate(): Pair<String,String> {
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val today = Calendar.getInstance()
        // Moves to Monday of the current week, which runs Monday to Sunday whatever the locale's
        // first day of week.
        today.firstDayOfWeek = Calendar.MONDAY
        today[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
        val start = sdf.format(today.time)

        // Monday plus six days is Sunday; add carries the day across month or year ends.
        today.add(Calendar.DAY_OF_WEEK,6)
        val end = sdf.format(today.time)

        return Pair(start,end)
    }

    fun getCurrentWeekendDate(): Pair<String,String> {
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val today = Calendar.getInstance()
        today.firstDayOfWeek = Calendar.MONDAY
        // With the week starting on Monday, a Sunday maps back to the Friday two days before it,
        // so the pair is Friday to Sunday of the same week.
        today[Calendar.DAY_OF_WEEK] = Calendar.FRIDAY
        val start = sdf.format(today.time)

        today.add(Calendar.DAY_OF_WEEK,2)
        val end = sdf.format(today.time)

        return Pair(start,end)
    }

    fun getCurrentMonthDate():Pair<String,String>{
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val today = Calendar.getInstance()
        today.set(Calendar.DAY_OF_MONTH,today.getActualMinimum(Calendar.DAY_OF_MONTH))
        val start = sdf.format(today.time)

        // getActualMaximum follows the length of the current month, for example 28 or 29 in
        // February.
        today.set(Calendar.DAY_OF_MONTH,today.getActualMaximum(Calendar.DATE))
        val end = sdf.format(today.time)

        return Pair(start,end)
    }

    fun getDateDifference(startDate: Long, endDate:Long): HashMap<Int, Long> {
        //milliseconds
        var different: Long = endDate - startDate
        val secondsInMilli: Long = 1000
        val minutesInMilli: Long = secondsInMilli * 60
        val hoursInMilli: Long = minutesInMilli * 60
        val daysInMilli: Long = hoursInMilli * 24
        // Each unit is removed with % before the next is taken. For example, 90,061,000 ms gives 1
        // day, 1 hour, 1 minute and 1 second. A negative difference gives negative parts.
        val elapsedDays: Long = different / daysInMilli
        different %= daysInMilli
        val elapsedHours: Long = different / hoursInMilli
        different %= hoursInMilli
        val elapsedMinutes: Long = different / minutesInMilli
        different %= minutesInMilli
        val elapsedSeconds: Long = different / secondsInMilli

        var mapping = HashMap<Int, Long>()
        // Calendar field constants serve only as map keys: DAY_OF_WEEK holds days, HOUR holds
        // hours, MINUTE holds minutes and SECOND holds seconds.
        mapping[Calendar.DAY_OF_WEEK] = elapsedDays
        mapping[Calendar.HOUR] = elapsedHours
        mapping[Calendar.MINUTE] = elapsedMinutes
        mapping[Calendar.SECOND] = elapsedSeconds

        System.out.printf(
            "%d days, %d hours, %d minutes, %d seconds%n",
            elapsedDays,
            elapsedHours,
            elapsedMinutes,
            elapsedSeconds
        )
        return mapping
    }

    @SuppressLint("SimpleDateFormat")
    fun getDateDifference(dateTimeMS: Long):String{
        var diff = ""

        //get the date to compare
        val dateReceived = Calendar.getInstance()
        dateReceived.timeInMillis = dateTimeMS
        //get current date
        val currentDate = Calendar.getInstance()
        val monthGap = currentDate.get(Calendar.MONTH) - dateReceived.get(Calendar.MONTH)

        // Checks run from year down to minute, and the first unit that differs sets the label (a
        // week once the days are seven or more apart); older years fall back to an MM/dd/yyyy date.
        if ((currentDate.get(Calendar.YEAR) - dateReceived.get(Calendar.YEAR)) == 0) {
            if (monthGap == 0) {
                if ((currentDate.get(Calendar.DAY_OF_MONTH) - dateReceived.get(Calendar.DAY_OF_MONTH)) < 7) {
                    if ((currentDate.get(Calendar.DAY_OF_MONTH) - dateReceived.get(Calendar.DAY_OF_MONTH)) == 0) {
                        if ((currentDate.get(Calendar.HOUR_OF_DAY) - dateReceived.get(Calendar.HOUR_OF_DAY)) == 0) {
                            val minute = (currentDate.get(Calendar.MINUTE) - dateReceived.get(Calendar.MINUTE))
                            // A minute difference of zero or less within the same hour reads as
                            // "just now".
                            if(minute>0) {
                                diff =
                                    (currentDate.get(Calendar.MINUTE) - dateReceived.get(Calendar.MINUTE)).toString() + " mins ago"
                            }
                            else
                            {
                                diff = "just now"
                            }
                        } else {
                            // Only the hour fields are compared, so 10:59 against 11:01 gives "1
                            // hour ago".
                            diff =
                                (currentDate.get(Calendar.HOUR_OF_DAY) - dateReceived.get(Calendar.HOUR_OF_DAY)).toString() + " hour ago"
                        }
                    } else {
                        diff =
                            (currentDate.get(Calendar.DAY_OF_MONTH) - dateReceived.get(Calendar.DAY_OF_MONTH)).toString() + " day ago"
                    }
                } else {
                    // Whole weeks by integer division: 7 to 13 days give 1, and 20 days give 2.
                    diff =
                        ((currentDate.get(Calendar.DAY_OF_MONTH) - dateReceived.get(Calendar.DAY_OF_MONTH)) / 7).toString() + " week ago"
                }
            } else {
                if (monthGap < 0) {
                    diff = (12 + monthGap).toString() + " month ago"
                } else {
                    diff = (monthGap).toString() + " month ago"
                }
            }
        } else {
                // android.text.format.DateFormat formats in the device zone.
                diff = DateFormat.format("MM/dd/yyyy", dateTimeMS).toString()
        }
        return diff
    }

    fun getTimeAgo(time: Long, currentTime:Long): String? {
        var time = time
        // Values below 10^12 are taken as seconds and scaled to milliseconds.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= SECOND_MILLIS
        }
        // Future or non-positive times give null, not a label.
        if (time > currentTime || time <= 0) {
            return null
        }

        val diff: Long = currentTime - time
        return when {
            diff < MINUTE_MILLIS -> "just now"
            diff < 2 * MINUTE_MILLIS -> "a minute ago"
            // Minutes are floored: 49 minutes 59 seconds reads "49 minutes ago", and 50 to 89
            // minutes read "an hour ago".
            diff < 50 * MINUTE_MILLIS -> "${(diff / MINUTE_MILLIS)} minutes ago"
            diff < 90 * MINUTE_MILLIS -> "an hour ago"
            // Hours are floored, so 100 minutes reads "1 hours ago".
            diff < 24 * HOUR_MILLIS -> "${(diff / HOUR_MILLIS)} hours ago"
            diff < 48 * HOUR_MILLIS -> "yesterday"
            // Two to six days are floored to whole days; anything longer becomes floored weeks, so
            // 10 days reads "1 weeks ago".
            diff < 7 * DAY_MILLIS -> "${(diff / DAY_MILLIS)} days ago"
            else -> "${(diff / WEEK_MILLIS)} weeks ago"
        }
    }

    /**
     * Calendar's timeInMillis is epoch time whatever its zone, so this property,
     * utcCurrentDateTimeMS and getUTCCurrentDateTimeMS return the same value; each gives 0 if it
     * throws.
     */
    val currentDateTimeMS: Long
        get() = try {
            val cal = Calendar.getInstance()
            cal.timeInMillis
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }

    val utcCurrentDateTimeMS: Long
        get() = try {
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            cal.timeInMillis
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }

    fun getUTCCurrentDateTimeMS(): Long {
        return try {
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            cal.timeInMillis
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

}
