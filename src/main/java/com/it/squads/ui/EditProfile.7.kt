package com.it.squads.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.facebook.CallbackManager
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.it.squads.BaseFragment
import com.it.squads.R
import com.it.squads.adapter.AddImageAdapter
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dto.UtilityDTO
import com.it.squads.util.GPSTracker
import com.it.squads.util.Utilities
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EditProfile : BaseFragment(), View.OnClickListener, UpdateDataView {
    private var callbackManager: CallbackManager? = null
    var updateDataViewModel: UpdateDataViewModel? = null
    val upValues: HashMap<String, String> = hashMapOf()

    //image
    var imageList: ArrayList<UtilityDTO> = ArrayList()
    private var imageAdapter: AddImageAdapter? = null

    private var tempImage = ""
    private var firstName = ""
    private var lastName = ""
    private var email = ""
    var isFBPP: Boolean = false
    private var age = ""
    private var doYouSmoke = ""
    private var doYouDrink = ""
    private var location = ""
    private var city = ""
    private var state = ""
    private var country = ""
    private var zodiacSigns = ""
    private var latitude = 0.0
    private var longitude = 0.0
    private var gps: GPSTracker? = null
    private var geocode: Geocoder? = null
    var selectedImagePosition: Int = 0
    private var AUTOCOMPLETE_REQUEST_CODE = 1001
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            when {
                // Every branch below needs an attached activity and a successful result, so
                // anything else ends here, including autocomplete errors.
                activity == null || resultCode != Activity.RESULT_OK -> return
            }
            initHeader()

            requireView().findViewById<TextView>(R.id.cvButton).setOnClickListener(this)
            // The Facebook callback manager sees every result, not only its own request codes, so
            // it must be set up before any result can arrive.
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
            if (requestCode == 113 && resultCode == Activity.RESULT_OK) {
                try {
                    when {
                        // The crop output is looked for in up to three places, because the path
                        // held by this fragment may be empty or stale once the crop activity
                        // returns.
                        TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile -> {
                            cropPicturePath = getAppSession()!!.cropImagePath
                        }
                    }
                    when {
                        TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile -> {
                            cropPicturePath = picturePath
                        }
                    }
                    when {
                        TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile -> {
                            cropPicturePath = getAppSession()!!.filePath
                        }
                    }
                    when {
                        // Only after the session crop path, the picked picture path and the
                        // session file path have each been found empty or not a file does the crop
                        // count as failed; the order sets which source wins when several exist.
                        TextUtils.isEmpty(cropPicturePath) || !File(cropPicturePath).isFile -> {
                            Toast.makeText(
                                activity!!,
                                    resources.getString(R.string.crop_action_error),
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                    }
                    // Locale.US keeps month names ASCII, so the file name stays the same shape on
                    // any device language, e.g. COMPRESS_05Mar2024_141502.jpg.
                    val formatter: SimpleDateFormat =
                            SimpleDateFormat("ddMMMyyyy_HHmmss", Locale.US)
                    val now = Date()
                    val photoFName = "COMPRESS_" + formatter.format(now) + ".jpg"
                    val newFile = getUtilities()!!.getNewFile("/Squads/Compress", photoFName)
                    FileProvider.getUriForFile(
                        activity!!,
                            activity!!.packageName + ".provider",
                        newFile
                    )
                    val filePath = newFile.path

                    // A Facebook profile picture (isFBPP) skips compression and uploads the
                    // original picture path, not the cropped file.
                    val compressImagePath =
                            if (!isFBPP) com.it.squads.util.ImageCompression().compressImage(
                                    cropPicturePath,
                                filePath
                            ) else picturePath

                    // The chosen slot is marked "uploading" with the local path before the request
                    // goes out, so the adapter can show it at once.
                    imageList[selectedImagePosition].image = compressImagePath!!
                    imageList[selectedImagePosition].type = "uploading"
                    // upValues is shared with other requests, so it is cleared first; otherwise
                    // fields from an earlier update would be sent with the image upload.
                    upValues.clear()
                    upValues["type"] = "user"
                    upValues["profile_image"] = compressImagePath
                    updateDataViewModel!!.updateData(
                            upValues, getAppSession()!!, getUtilities()!!, "upload-image"
                    )
                    imageAdapter!!.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(
                        activity!!,
                            resources.getString(R.string.crop_action_error),
                        Toast.LENGTH_LONG
                    )
                            .show()
                }
            } else if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
                if (data == null) return
                try {
                    if (data.data == null) return

                    var selectedImageUri = data.data
                    if (selectedImageUri != null) {
                        // Gallery pick: an absolute file path is preferred; the raw URI path is
                        // the fallback when none can be resolved.
                        picturePath = getUtilities()!!.getAbsolutePath(selectedImageUri)

                        if (TextUtils.isEmpty(picturePath)) {
                            picturePath = selectedImageUri.path!!
                        }

                        // The path is also kept in the session so the crop handler can still find
                        // it if this fragment's fields are lost.
                        getAppSession()!!.filePath = picturePath

                        val projection = arrayOf(MediaStore.Images.Media._ID)

                        // Looks up the MediaStore row for the file so the crop gets a content URI
                        // built from its _ID rather than a bare file path.
                        val cursor = activity!!.contentResolver.query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, MediaStore.Images.Media.DATA + "=? ",
                            arrayOf(picturePath),
                            null
                        )
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                val columnIndex =
                                    cursor.getColumnIndex(MediaStore.Images.Media._ID)
                                val imageId = cursor.getInt(columnIndex)
                                selectedImageUri = Uri.parse(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + imageId
                                )
                                cropPicturePath = selectedImageUri!!.path!!
                            }
                        }
                        if (dialogProgress(activity!!).isShowing) {
                            dialogProgress(activity!!).show()
                        }
                        // Throws when the query gives no cursor; the catch below then shows the
                        // gallery error toast.
                        cursor!!.close()

                        performCrop(activity!!, selectedImageUri, "crop")
                    } else {
                        Toast.makeText(
                            activity!!,
                                resources.getString(R.string.gallery_pick_error),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(
                        activity!!,
                        resources.getString(R.string.gallery_pick_error),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            } else if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
                try {
                    // Camera capture: the path may only survive in the session, so it is used when
                    // the field is empty.
                    when {
                        TextUtils.isEmpty(picturePath) -> {
                            picturePath = getAppSession()!!.filePath
                        }
                    }
                    when {
                        !TextUtils.isEmpty(picturePath) -> {
                            // The file is shared through the app's FileProvider, whose authority
                            // is the package name plus ".provider".
                            val photoURI: Uri = FileProvider.getUriForFile(
                            activity!!,
                                activity!!.packageName + ".provider",
                            File(picturePath)
                            )
                            cropPicturePath = photoURI.path!!
                            performCrop(activity!!, photoURI, "crop")
                        }
                        else -> {
                            Toast.makeText(
                                activity!!,
                                resources.getString(R.string.camera_capture_error),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(
                        activity!!,
                        resources.getString(R.string.camera_capture_error),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            } else if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    val place = Autocomplete.getPlaceFromIntent(data!!)
                    val components = place.addressComponents!!
                    val addressComponents = components.asList()
                    // When a component carries several types, later matches overwrite earlier
                    // ones, so the last locality, region and country seen are kept.
                    for (addressComponent in addressComponents) {
                        if (addressComponent.types.contains("locality")) {
                            city = addressComponent.name
                        }
                        if (addressComponent.types
                                .contains("administrative_area_level_1")
                        ) {
                            state = addressComponent.name
                        }
                        if (addressComponent.types.contains("country")) {
                            country = addressComponent.name
                        }
                    }
                    latitude = place.latLng!!.latitude
                    longitude = place.latLng!!.longitude
                    // Built even when a part is missing, so the text can read as ", , Country".
                    location = "$city, $state, $country"
                    requireView().findViewById<TextView>(R.id.etLocation)
                            .setText(Utilities.upperCaseFirst(location))
                } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                    val status = Autocomplete.getStatusFromIntent(data!!)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isValid(): Boolean {
        var isValid = true
        val validationExams = arrayListOf<String>()
        // Every empty field is gathered before the dialog opens, so the user sees all missing
        // items at once instead of one per try.
        if (TextUtils.isEmpty(tempImage)) {
            validationExams.add(resources.getString(R.string.image_required))
            isValid = false
        }
        if (TextUtils.isEmpty(firstName)) {
            validationExams.add(resources.getString(R.string.firstname))
            isValid = false
        }
        if (TextUtils.isEmpty(lastName)) {
            validationExams.add(resources.getString(R.string.last_name))
            isValid = false
        }
        if (TextUtils.isEmpty(email)) {
            validationExams.add(resources.getString(R.string.email_address))
            isValid = false
        }
        if (TextUtils.isEmpty(age)) {
            validationExams.add(resources.getString(R.string.select_age))
            isValid = false
        }
        if (TextUtils.isEmpty(doYouSmoke)) {
            validationExams.add(resources.getString(R.string.do_you_smoke))
            isValid = false
        }
        if (TextUtils.isEmpty(doYouDrink)) {
            validationExams.add(resources.getString(R.string.do_you_drink))
            isValid = false
        }
        if (TextUtils.isEmpty(location)) {
            validationExams.add(resources.getString(R.string.enter_squad_location))
            isValid = false
        }
        if (TextUtils.isEmpty(zodiacSigns)) {
            validationExams.add(resources.getString(R.string.what_is_your_astronomical_sign))
            isValid = false
        }
        if (!isValid) dialogValidation(
            activity!!,
            resources.getString(R.string.validation_title),
            resources.getString(R.string.validation_sub_title), validationExams
        )
        return isValid
    }

    /**
     * The tracker is only made once both location permissions are granted; without them this
     * returns and leaves latitude and longitude as they were.
     */
    private fun getCurrentLocation(updateAddress: Boolean = false) {
        if (gps == null) {
            if (!checkPermission(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        arrayOf(1008, 1008)
                )
            ) {
                return
            }
            gps = GPSTracker(activity!!)
        }
        if (gps!!.canGetLocation()) {
            latitude = gps!!.latitude
            longitude = gps!!.longitude
            when {
                // A zero in either coordinate means no fix; the user's saved coordinates are used
                // first, then the last known location if it is non-zero.
                latitude == 0.0 || longitude == 0.0 -> {
                    latitude = getAppSession()!!.user!!.latitude
                    longitude = getAppSession()!!.user!!.longitude
                    // The address is only looked up from a fresh fix, never from the fallback
                    // coordinates.
                    val lastLocation = getLastLocation(latitude, longitude)
                    when {
                        lastLocation.latitude != 0.0 && lastLocation.longitude != 0.0 -> {
                            latitude = lastLocation.latitude
                            longitude = lastLocation.longitude
                        }
                    }
                }
                else -> {
                    when {
                        updateAddress -> {
                            searchLocationByLatLong()
                        }
                    }
                }
            }
        } else {
            // With no provider, the current values are passed as the default and replaced only by
            // a non-zero last location.
            val lastLocation = getLastLocation(latitude, longitude)
            when {
                lastLocation.latitude != 0.0 && lastLocation.longitude != 0.0 -> {
                    latitude = lastLocation.latitude
                    longitude = lastLocation.longitude
                }
            }
        }
    }

    private fun searchLocationByLatLong() {
        try {
            try {
                // Asks the geocoder for at most one match; a null or empty list leaves the text
                // and fields unchanged.
                val address: List<Address>? = geocode!!.getFromLocation(latitude, longitude, 1)
                when {
                    address == null || address.isEmpty() -> {
                    }
                    else -> {
                        address.forEach {
                        }
                        // The full address line is shown first, then replaced by the city, state
                        // and country text below.
                        requireView().findViewById<TextView>(R.id.etLocation)
                                .text = address[0].getAddressLine(0)
                        // Any of these Address getters can return null; a null thrown into these
                        // String fields lands in the outer catch, and later fields stay unchanged.
                        city = address[0].locality
                        state = address[0].adminArea
                        // The coordinates are replaced by the geocoded match, which can differ
                        // slightly from the GPS fix.
                        latitude = address[0].latitude
                        longitude = address[0].longitude
                        country = address[0].countryName

                        requireView().findViewById<TextView>(R.id.etLocation)
                                .text = "$city, $state, $country"
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
