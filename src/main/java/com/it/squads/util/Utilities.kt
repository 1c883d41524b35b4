/*
 * Gathers device and app details, validates email and phone text, parses numbers leniently,
 * resolves file paths from media URIs, formats timestamps, and schedules or cancels the chat
 * service alarm. A single instance comes from getInstance, which stores the given Context in a
 * companion field that the instance members read through context!!, so getInstance must run before
 * any of them. Many members catch exceptions, print the trace and fall back to false, an empty
 * string, zero, null or an empty JSONObject. startChatService and stopChatService build matching
 * PendingIntents so that a later cancel reaches the alarm set earlier.
 */
package com.it.squads.util

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils

import androidx.core.content.ContextCompat

import com.it.squads.R
import com.it.squads.chat.utils.ChatService

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Utilities : BaseInterface
{
    // Holds the ConnectivityManager and is reassigned on every read of isNetworkAvailable.
    private var cm: ConnectivityManager? = null

    // True only when an active network exists and reports itself connected; any exception,
    // including an unset Context, yields false.
    val isNetworkAvailable: Boolean
        get() {
            try {
                cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = cm!!.activeNetworkInfo
                return networkInfo != null && networkInfo.isConnected
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return false
        }

     // Builds a new JSONObject of Build fields on each read; a key put twice keeps the value from
     // its last put. If a put throws, an empty object is returned instead.
     val deviceInfo: JSONObject get() {
        try {
            val deviceData = JSONObject()
            deviceData.put("Serial", Build.SERIAL)
            deviceData.put("Model", Build.MODEL)
            deviceData.put("Id", Build.ID)
            deviceData.put("Manufacture", Build.MANUFACTURER)
            deviceData.put("Brand", Build.BRAND)
            deviceData.put("Type", Build.TYPE)
            deviceData.put("User", Build.USER)
            deviceData.put("Base", Build.VERSION_CODES.BASE)
            deviceData.put("Incremental", Build.VERSION.INCREMENTAL)
            deviceData.put("Sdk", Build.VERSION.SDK)
            deviceData.put("Sdk", Build.VERSION.SDK)
            deviceData.put("Brand", Build.BRAND)
            deviceData.put("Host", Build.HOST)
            deviceData.put("VersionCode", Build.VERSION.RELEASE)

            return deviceData
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return JSONObject()
    }

     // Returns an empty string unless READ_PHONE_STATE is granted. With the permission, API 29 and
     // later read Settings.Secure ANDROID_ID, API 26 to 28 read the MEID, and older releases read
     // TelephonyManager.deviceId; an exception leaves the empty string.
     val deviceId: String get() {
        var deviceId = ""

        try {
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                val tm = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                deviceId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Settings.Secure.getString(context!!.contentResolver, Settings.Secure.ANDROID_ID)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    tm.meid
                } else {
                    tm.deviceId
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return deviceId ?: ""
    }

     // Reads versionName of this app's own package from PackageManager; if the lookup throws, the
     // empty string is returned.
     val appVersion: String get() {
        var appVersion=""
        try {
            val packageManager: PackageManager = context!!.packageManager
            val pInfo = packageManager.getPackageInfo(context!!.packageName, 0)
            appVersion = pInfo.versionName
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return appVersion
    }

    //region Validation
    companion object
    {
        // Only digits, between 9 and 12 of them; checkMobile strips every other character before
        // matching.
        private val MOBILE_NUMBER_PATTERN = Pattern.compile("^[0-9]{9,12}\$")
        private val EMAIL_ADDRESS_PATTERN = Pattern.compile("^([a-zA-Z0-9._-]+)@(([a-zA-Z0-9_-]{1,67})|([a-zA-Z0-9-]+\\.[a-zA-Z0-9-]{1,67}))\\.(([a-zA-Z]{2,6})(\\.[a-zA-Z]{2,6})?)\$")
        // Read by the instance members and replaced on each getInstance call, so the most recently
        // passed Context is the one used.
        private var context: Context? = null
        private var utilities: Utilities? = null

        // Creates the instance on the first call only, but overwrites the stored Context on every
        // call, even when the instance already exists.
        fun getInstance(mContext: Context): Utilities {
            context = mContext
            if (utilities == null) {
                utilities = Utilities()
            }
            return utilities!!
        }

        // Changes only the first character, so "abc" becomes "Abc"; an empty input is returned as
        // it is.
        fun upperCaseFirst(value: String): String {
            if (TextUtils.isEmpty(value)) {
                return value
            }
            val arr = value.toCharArray()
            arr[0] = Character.toUpperCase(arr[0])
            return String(arr)
        }

        // Accepts "-12" and "3.5" but rejects "+1", ".5", "1." and "1e3".
        fun isNumeric(str: String): Boolean {
            return str.matches("-?\\d+(\\.\\d+)?".toRegex())  //match a number with optional '-' and decimal.
        }

         // Parses with an English NumberFormat, so "1,234.5" gives 1234.5; an empty string or
         // "null" in any case gives 0.0, and unparseable text gives 0.0 after the trace is
         // printed. NumberFormat.parse reads a leading prefix, so "12abc" gives 12.0.
         fun getDouble(sValue: String): Double {
            var value: Number? = null
            var numberFormat: NumberFormat
            try {
                numberFormat = NumberFormat.getInstance(Locale.ENGLISH)
                if (TextUtils.isEmpty(sValue) || sValue.equals("null", ignoreCase = true)) {
                    return 0.0
                }
                value = numberFormat.parse(sValue)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return if (value != null) {
                value.toDouble()
            } else 0.0
        }

        // Same parsing rules as getDouble; the result then goes through toLong, so "7.9" gives 7.
        fun getLong(sValue: String): Long {
            var value: Number? = null
            val numberFormat: NumberFormat
            try {
                numberFormat = NumberFormat.getInstance(Locale.ENGLISH)
                if (TextUtils.isEmpty(sValue) || sValue.equals("null", ignoreCase = true)) {
                    return 0
                }
                value = numberFormat.parse(sValue)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return if (value != null) {
                value.toLong()
            } else 0
        }

        // Same parsing rules as getDouble, converted with toInt, so "7.9" gives 7 and empty or
        // "null" input gives 0.
        fun getInt(sValue: String): Int {
            var value: Number? = null
            val numberFormat: NumberFormat
            try {
                numberFormat = NumberFormat.getInstance(Locale.ENGLISH)
                if (TextUtils.isEmpty(sValue) || sValue.equals("null", ignoreCase = true)) {
                    return 0
                }
                value = numberFormat.parse(sValue)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return if (value != null) {
                value.toInt()
            } else 0
        }
    }

     fun checkEmail(email: String): Boolean {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches()
    }

     fun checkMobile(mobile: String): Boolean {
        // Non-digits are removed first, so "(555) 123-4567" becomes "5551234567", which has 10
        // digits and matches.
        return MOBILE_NUMBER_PATTERN.matcher(mobile.replace("[^0-9]".toRegex(), "")).matches()
    }

    //endregion

    private fun getFlagResource(context: Context?, countryIso: String?): Int
    {
        // Looks up a drawable named "country_" plus the lowercased ISO code, so "US" becomes
        // country_us; getIdentifier yields 0 when no such drawable exists, and 0 is also returned
        // when an exception is caught.
        var flagResId = 0
        try {
            flagResId = context!!.resources.getIdentifier("country_" + countryIso!!.toLowerCase(), "drawable", context.packageName)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return flagResId
    }

     // Uses the network country ISO, or the default locale's country when that is empty, and scans
     // the raw country_codes JSON array for an entry whose "alpha-2" matches it
     // case-insensitively. It returns that entry's "phone-code", which optString gives as an empty
     // string when absent; it returns null when nothing matches or an error is caught.
     val countryDefault: String? get() {
        try {
            val manager = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var countryIsoCode: String? = manager.networkCountryIso

            if (TextUtils.isEmpty(countryIsoCode)) {
                countryIsoCode = Locale.getDefault().country
            }

            val jsonString = readRawFileAsString(context, R.raw.country_codes)
            val data = JSONArray(jsonString)

            for (i in 0 until data.length()) {
                val countryJSON = data.getJSONObject(i)
                if (countryIsoCode.equals(countryJSON.getString("alpha-2"), ignoreCase = true)) {
                    return countryJSON.optString("phone-code")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    // Joins lines with no separator, which keeps JSON valid because line breaks between JSON
    // tokens are only whitespace.
    private fun readRawFileAsString(context: Context?, rawFile: Int): String {
        val inputStream = context!!.resources.openRawResource(rawFile)
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))

        var line: String?
        val sb = StringBuffer()

        while (bufferedReader.readLine().also { line = it } != null) {
            sb.append(line)
        }

        bufferedReader.close()

        return sb.toString()
    }

    private val isSDCARDMounted: Boolean
        get() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    // directoryName is appended directly to the external storage root path, so a value such as
    // "/Squads" gives root + "/Squads". When external storage is not mounted, directoryName is
    // ignored and the file goes in the app's internal files directory. Only directories are
    // created here, not the file itself.
    fun getNewFile(directoryName: String, imageName: String): File {
        val directoryPath = Environment.getExternalStorageDirectory().toString() + directoryName
        var file: File? = null

        if (isSDCARDMounted) {
            File(directoryPath).mkdirs()
            file = File(directoryPath, imageName)
        } else {
            file = File(context!!.filesDir, imageName)
        }
        return file
    }

     // Reads the MediaStore DATA column for the URI; a null cursor gives an empty string, while
     // getColumnIndexOrThrow can throw to the caller because nothing is caught here.
     fun getAbsolutePath(uri: Uri): String {
        val projection = arrayOf(MediaStore.Images.Media.DATA)

        val cursor = context!!.contentResolver.query(uri, projection, null, null, null)

        return if (cursor != null) cursor.use {
            val column_index =
                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            // An empty cursor gives an empty path; the cursor is closed after reading.
            if (cursor.moveToFirst()) cursor.getString(column_index) else ""
        } else ""
    }

    // Does the same lookup as getAbsolutePath, but any exception is caught and leaves the path as
    // an empty string.
    fun getAbsolutePathChat(uri: Uri): String {
        var path=""
        try {
            val projection = arrayOf(MediaStore.Images.Media.DATA)

            val cursor = context!!.contentResolver.query(uri, projection, null, null, null)

            if (cursor != null) {
                val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                cursor.moveToFirst()
                path = cursor.getString(column_index)
            }

            cursor?.close()
        } catch (e:Exception) {
            e.printStackTrace()
        }

        return path
    }

     // Instance version of the companion getDouble, with the same English parsing, the same empty
     // and "null" handling, and the same 0.0 fallback.
     fun getDouble(sValue: String): Double
     {
        var value: Number? = null
        var numberFormat: NumberFormat
         try {
             numberFormat = NumberFormat.getInstance(Locale.ENGLISH)
             if (TextUtils.isEmpty(sValue) || sValue.equals("null", ignoreCase = true)) {
                 return 0.0
             }
             value = numberFormat.parse(sValue)
         } catch (e: ParseException) {
             e.printStackTrace()
         }

        return if (value != null) {
            value.toDouble()
        } else 0.0
    }

    // Schedules ChatService with an RTC_WAKEUP alarm. On KitKat and earlier, it sets a repeating
    // alarm every 60000 ms starting now. On newer releases, it sets one exact alarm, either now or
    // 60 seconds later, so each further run needs another call.
    fun startChatService(onCurrentTime: Boolean) {
        try
        {
            val calendar = Calendar.getInstance()

            val alarmIntent = Intent(context, ChatService::class.java)
            // The data URI takes part in Intent matching, so stopChatService can rebuild an equal
            // PendingIntent with the same data and request code 0 to cancel this alarm.
            alarmIntent.data = Uri.parse("SERVICE_CHAT_1001")
            val pintent = PendingIntent.getService(context, 0, alarmIntent, 0)
            val alarm = context!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            {
                alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, 60000, pintent)
            }
            else
            {
                if (onCurrentTime)
                    alarm.setExact(AlarmManager.RTC_WAKEUP, 0 + calendar.timeInMillis, pintent)
                else
                    alarm.setExact(AlarmManager.RTC_WAKEUP, 60000 + calendar.timeInMillis, pintent)
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Stops any running ChatService, cancels the alarm set by startChatService, and then
    // disconnects the AppController socket if one exists.
    fun stopChatService() {
        try
        {
            context!!.stopService(Intent(context, ChatService::class.java))

            // Uses the same component, data and request code as startChatService, so
            // AlarmManager.cancel matches the scheduled PendingIntent.
            val intent = Intent(context, ChatService::class.java)
            intent.data = Uri.parse("SERVICE_CHAT_1001")
            val sender = PendingIntent.getService(context, 0, intent, 0)

            // And cancel the alarm.
            val am = context!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(sender)

            // disconnect socket
            // Stopping the service alone leaves the socket open, so it is disconnected explicitly.
            AppController.getInstance().socket?.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // The input must follow "yyyy-MM-dd HH:mm:ss"; it is parsed through
    // DateUtilsApp.getDateFromString and printed with the given pattern, which defaults to
    // "MM/dd/yyyy", using the default locale.
    fun getFormatDate(date: String, format: String = "MM/dd/yyyy"): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        return SimpleDateFormat(format).format(DateUtilsApp.getDateFromString(fmt, date))
    }

    // Takes the same input pattern and writes a 12-hour time with an AM/PM marker after a "|"
    // separator, using the default locale.
    fun getFormatDateTime(date: String): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        return SimpleDateFormat("MM/dd/yyyy | hh:mm a").format(DateUtilsApp.getDateFromString(fmt, date))
    }
}
