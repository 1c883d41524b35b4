package com.it.squads.ui

import android.Manifest
import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StrictMode
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.lifecycle.LiveData
import com.it.squads.BaseFragment
import com.it.squads.R
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.HashMap
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.util.EntityUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Only runs on API 23 and above, where the runtime permission flow in storagePermission applies.
 */
@RequiresApi(Build.VERSION_CODES.M)
class EditProfile : BaseFragment(), View.OnClickListener, UpdateDataView {
    private var imgEditBack: ImageView? = null
    private var tvEditSave: TextView? = null

    private var edtAccName: EditText? = null
    private var edtAccUserName: EditText? = null
    private var edtAccMobile: EditText? = null
    private var edtAccEmail: EditText? = null

    private var ivProfileImage: ImageView? = null
    private var ivImageChange: ImageView? = null
    private var tvProfileImageChange: TextView? = null
    private var tvChangeSocial1: TextView? = null
    private var tvSyncSocial: TextView? = null

    private lateinit var profileImageFile: File
    private lateinit var tmpProfileImageUri: Uri
    /**
     * Shared request body, refilled before each update call, so it only holds the keys of the
     * latest request.
     */
    val upValues: HashMap<String, String> = HashMap()

    var updateDataViewModel: UpdateDataViewModel? = null
    private var userDetailsLV: LiveData<MutableList<UserDetails>>? = null

    private var progressLL: LinearLayout? = null
    private var mWebView: WebView? = null
    private var progressWV: ProgressBar? = null
    /**
     * These hold the state of one social connect round: username, access token, then the filtered
     * post list as a JSON string.
     */
    private var instagramId: String = ""
    private var instagramToken: String = ""
    private var instagramPost: String = ""

    /**
     * An "add-social" reply is not parsed. It closes the web view, clears the cached profile
     * picture, saves the session user and redraws. Other request types are parsed and saved only
     * when the body is non-empty. Any exception is logged and swallowed, so a bad reply leaves the
     * stored user unchanged.
     */
    override fun onUpdateDataResponse(response: String, requestType: String) {
        try {
            if (requestType == "add-social") {
                connectSocialPages("close")
                // The picture is cleared before saving, so the refreshed view does not show the
                // old picture.
                appSession!!.profile_pic = ""
                UserViewModel.saveUserDetails(appSession!!.userDetails!!)
                refreshFragmentView()
                return
            }
            if (response.isNotEmpty()) {
                UserViewModel.saveUserDetailsNew(
                    utilities!!.setResponseToUserDetails(
                        response,
                        requestType
                    ), requireActivity()
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The progress dialog is hidden before the message is shown, so the user is not left behind a
     * spinner.
     */
    override fun onUpdateDataFailure(response: String, requestType: String) {
        dialogProgress(requireActivity()).hide()
        utilities!!.dialogMessage(requireActivity(), response, 0).show()
    }

    /**
     * "open" starts the login web view. Any other value closes it and fills the social label.
     */
    private fun connectSocialPages(status: String) {
        try {
            if (status == "open") {
                if (NetworkUtils.isConnected(requireActivity())) {
                    progressLL!!.visibility = View.VISIBLE
                    val baseUrl = getString(R.string.instagram_url)
                    mWebView!!.settings.domStorageEnabled = true
                    mWebView!!.webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            url: String
                        ): Boolean {
                            return false
                        }

                        override fun onPageFinished(view: WebView, url: String) {
                            try {
                                progressWV!!.visibility = View.GONE
                                progressLL!!.visibility = View.GONE
                                super.onPageFinished(view, url)

                                if (url.startsWith(getString(R.string.redirect_page))) {
                                    if (url.split("=").isNotEmpty()) {
                                        if (url.split("#").isNotEmpty()) {
                                            fetchInstaUserData(url.split("#")[1].split("=")[1])
                                        } else {
                                            connectSocialPages("close")
                                            dialogProgress(requireActivity()).hide()
                                            Toast.makeText(
                                                activity,
                                                resources.getString(R.string.social_connect_error),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    } else {
                                        dialogProgress(requireActivity()).hide()
                                        connectSocialPages("close")
                                        Toast.makeText(
                                            activity,
                                            resources.getString(R.string.social_connect_error),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                } else {
                                    // Pages other than the redirect only end the spinner. The user
                                    // is still in the login flow.
                                    dialogProgress(requireActivity()).hide()
                                }
                            } catch (e: Exception) {
                                connectSocialPages("close")
                                dialogProgress(requireActivity()).hide()
                                e.printStackTrace()
                            }
                        }

                        // Every page start sends a logout request and then loads about:blank.
                        // Loading about:blank itself starts a page, so this handler runs again for
                        // it.
                        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                            instagramLogout(baseUrl)
                            view.loadUrl("about:blank")
                        }
                    }
                    // Loading only starts after the client is set, so the first page already goes
                    // through the handlers above.
                    mWebView!!.loadUrl(baseUrl)

                } else {
                    utilities!!.dialogMessage(
                        requireActivity(),
                        resources.getString(R.string.you_are_offline_msg),
                        Toast.LENGTH_LONG
                    ).show()
                }

            } else {
                progressWV!!.visibility = View.GONE
                progressLL!!.visibility = View.GONE
                progressLL!!.visibility = View.GONE
                mWebView!!.stopLoading()
                // The label is filled only once. Later closes keep the existing text.
                if (tvSyncSocial!!.text.isEmpty()) {
                    if (appSession!!.userDetails!!.instagram_id.isNotEmpty()) {
                        instagramId = appSession!!.userDetails!!.instagram_id
                    } else {
                        instagramId = appSession!!.userDetails!!.facebook_id
                    }
                    // The id must have at least 5 characters, or substring throws. For
                    // "abcdefghijkl" the label becomes "Facebook:abcdexxxxxxxhijkl".
                    tvSyncSocial!!.text =
                        "Facebook:" + instagramId.substring(0, 5) + "xxxxxxx" + instagramId.substring(
                            instagramId.length - 5
                        )
                }
            }
        } catch (e: Exception) {
            // Any failure while opening or closing closes the view and hides the progress dialog.
            connectSocialPages("close")
            dialogProgress(requireActivity()).hide()
            e.printStackTrace()
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun fetchInstaUserData(accessToken: String) {
        try {
            // The connect button stops responding while the request runs, so repeated taps cannot
            // start parallel fetches.
            view!!.findViewById<TextView>(R.id.tvConnectSocial).setOnClickListener(null)
            dialogProgress(activity!!).show()
            // Emits one value: the raw response body. The network call runs on the io scheduler,
            // and the handlers run on the main thread.
            Observable.create<String> {
                val httpClient = DefaultHttpClient()
                // The token is appended directly to the configured URL, so that string must end
                // where the token belongs.
                val httpGetInstaUserData = HttpGet(getString(R.string.get_user_info_url) + accessToken)
                Log.i(javaClass.name,"hit url : ${getString(R.string.get_user_info_url)}")
                it.onNext(EntityUtils.toString(httpClient.execute(httpGetInstaUserData).entity))
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        dialogProgress(activity!!).hide()
                        it.printStackTrace()
                        Toast.makeText(activity!!, "Login error!", Toast.LENGTH_SHORT).show()
                    },
                    onNext = { data ->
                        if(data != null) {
                            try {
                                val instagramUserJSONObject = JSONObject(data)
                                val userData: JSONObject = instagramUserJSONObject.getJSONObject("data")
                                // The presence of "id" gates the next step, but the stored value
                                // is the "username" field.
                                if (userData.has("id")) {
                                    instagramId = userData.getString("username")
                                    instagramToken = accessToken
                                    // The media fetch runs only after the user fetch succeeds. It
                                    // needs instagramId and instagramToken already set.
                                    fetchInstaMediaData(accessToken)
                                }
                            } catch (e: JSONException) {
                                dialogProgress(activity!!).hide()
                                e.printStackTrace()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            dialogProgress(activity!!)
                            Toast.makeText(activity!!, "Login error!", Toast.LENGTH_SHORT).show()
                        }
                    }
                )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the second request of the connect round. When it succeeds, it sends the "add-social"
     * update.
     */
    private fun fetchInstaMediaData(accessToken: String) {
        try {
            view!!.findViewById<TextView>(R.id.tvConnectSocial).setOnClickListener(null)
            dialogProgress(activity!!).show()
            Observable.create<String> {
                val httpClient = DefaultHttpClient()
                val httpGetInstaMediaData =
                    HttpGet(getString(R.string.get_user_media_info_url) + accessToken)
                it.onNext(EntityUtils.toString(httpClient.execute(httpGetInstaMediaData).entity))
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        dialogProgress(activity!!).hide()
                        it.printStackTrace()
                        Toast.makeText(activity!!, "Login error!", Toast.LENGTH_SHORT).show()
                    },
                    onNext = { data ->
                        if(data != null) {
                            try {
                                val rootObject = JSONObject(data)
                                val resultArray: JSONArray = JSONArray()
                                val dataJSONArray: JSONArray = rootObject.getJSONArray("data")
                                // Keeps only entries whose "type" is "image" and that have
                                // "images". Each becomes {"standard_url", "thumbnail_url"}. An
                                // entry lacking either nested object throws JSONException, which
                                // drops the whole list.
                                for (i in 0 until dataJSONArray.length()) {
                                    val mediaNodeJSONObject: JSONObject = dataJSONArray.getJSONObject(i)
                                    if (mediaNodeJSONObject.has("images") && mediaNodeJSONObject.has(
                                            "type"
                                        ) && mediaNodeJSONObject.getString("type") == "image"
                                    ) {
                                        val dataJSONObject: JSONObject = JSONObject()
                                        val imagesJSONObject: JSONObject =
                                            mediaNodeJSONObject.getJSONObject("images")
                                        val standardURL: JSONObject =
                                            imagesJSONObject.getJSONObject("standard_resolution")
                                        dataJSONObject.put("standard_url", standardURL.getString("url"))
                                        val thumbnail: JSONObject = imagesJSONObject.getJSONObject("thumbnail")
                                        dataJSONObject.put("thumbnail_url", thumbnail.getString("url"))
                                        resultArray.put(dataJSONObject)
                                    }
                                }
                                instagramPost = resultArray.toString()
                                // Clearing first stops keys from an earlier request reaching the
                                // server.
                                upValues.clear()
                                upValues.put("token", appSession!!.user!!.token)
                                upValues.put("instagram_id", instagramId)
                                upValues.put("instagram_token", instagramToken)
                                upValues.put("instagram_post", instagramPost)
                                // Runs the pre-update step for "add-social" before the request is
                                // sent.
                                checkPreUpdateData("add-social")

                                updateDataViewModel!!.updateData(
                                    upValues,
                                    appSession!!,
                                    utilities!!,
                                    "add-social"
                                )
                                // Hidden as soon as the update is dispatched. The outcome arrives
                                // through onUpdateDataResponse or onUpdateDataFailure.
                                dialogProgress(activity!!).hide()
                            } catch (e: JSONException) {
                                dialogProgress(activity!!).hide()
                                e.printStackTrace()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }else {
                            dialogProgress(activity!!).hide()
                            Toast.makeText(activity!!, "Login error!", Toast.LENGTH_SHORT).show()
                        }
                    }
                )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs the logout in the background. The result only matters when it is null, which shows an
     * error.
     */
    private fun instagramLogout(url: String) {
        try {
            Observable.create<String>(
                InstagramLogoutSubscribe(
                    url
                )
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        dialogProgress(activity!!).hide()
                        it.printStackTrace()
                        Toast.makeText(activity!!, "Login error!", Toast.LENGTH_SHORT).show()
                    },
                    onNext = { longToken ->
                        if(longToken == null) {
                            dialogProgress(activity!!).hide()
                            Toast.makeText(activity!!,"Login error!", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //region permissions result
    private fun storagePermission() {
        // Does nothing when the fragment is detached.
        context?.let {
            Dexter.withActivity(requireActivity())
                .withPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            takePhotoFromCamera()
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied) {
                            openSettings()
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permissions: List<PermissionRequest>,
                        token: PermissionToken
                    ) {
                        // Continues straight to the system dialog with no rationale shown to the
                        // user.
                        token.continuePermissionRequest()
                    }

                }).check()
        }
    }

    /**
     * Opens this app's details page in system settings, where permanently denied permissions can
     * be granted.
     */
    private fun openSettings() {
        val intent = Intent()
        intent.action = ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", requireActivity().packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    private var mImageCaptureUri: Uri? = null
    private fun takePhotoFromCamera() {
        val state: String
        state = Environment.getExternalStorageState()

        if (Environment.MEDIA_MOUNTED == state) {
            // A "Squads" folder is created in external storage, but the image itself goes to the
            // external cache dir.
            val f = File(
                Environment.getExternalStorageDirectory(),
                File.separator + "Squads"
            )
            if (!f.exists()) {
                f.mkdir()
            }
            // The name is fixed, so each capture overwrites the previous "profile.png".
            profileImageFile = File(requireActivity().externalCacheDir, "profile.png")
        } else {
            profileImageFile = File(requireActivity().cacheDir, "profile.png")
        }
        tmpProfileImageUri = Uri.fromFile(profileImageFile)

        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        mImageCaptureUri = Uri.fromFile(profileImageFile)

        // If no activity can handle the crop, nothing happens and the user gets no message.
        try {
            cropImages(tmpProfileImageUri)
        } catch (ex: ActivityNotFoundException) {

        }

    }

    /**
     * Both minimum and maximum are 100, with a fixed 1:1 ratio, so the result is always a 100x100
     * square.
     */
    private fun cropImages(fileUri: Uri) {
        CropImage.activity(fileUri)
            .setGuidelines(CropImageView.Guidelines.ON)
            .setCropShape(CropImageView.CropShape.RECTANGLE)
            .setMinCropResultSize(100, 100)
            .setMaxCropResultSize(100, 100)
            .setAspectRatio(100, 100)
            .setFixAspectRatio(true)
            .start(requireActivity())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                val result = CropImage.getActivityResult(data)
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // Only the preview is updated here. Nothing is uploaded at this point.
                        ivProfileImage!!.setImageURI(result.uri)
                    }
                    CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                        result.error
                    }
                }
            }
            // Makes the window touchable again after the web view screen returns with RESULT_OK.
            START_WEBVIEW -> {
                if (resultCode == RESULT_OK) {
                    requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Logs out of Instagram while the fragment can still read resources, before super.onDestroy.
     */
    override fun onDestroy() {
        val instagramURL: String = getString(R.string.instagram_url)
        instagramLogout(instagramURL)
        super.onDestroy()
    }

}
