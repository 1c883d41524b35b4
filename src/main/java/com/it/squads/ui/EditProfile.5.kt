package com.it.squads.ui

import android.Manifest
import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.it.squads.BaseFragment
import com.it.squads.R
import com.it.squads.adapter.AddImageAdapter
import com.it.squads.adapter.ShowImageAdapter
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.dto.UtilityDTO
import com.it.squads.util.OnClickListenerApp
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EditProfile : BaseFragment(), View.OnClickListener,
    UpdateDataView {
    private var ageList: ArrayList<String> = ArrayList()
    private var interestedInList: ArrayList<UtilityDTO> = ArrayList()
    private var instagramImageList: ArrayList<UtilityDTO> = ArrayList()
    private var education = ""
    var bottomSheetDialog: BottomSheetDialog? = null
    var imageList: ArrayList<UtilityDTO> = ArrayList()
    var isFBPP = false
    var isFromImage = false
    var selectedImagePosition = 0
    private var imageAdapter: AddImageAdapter? = null
    private val onClickCallbackImage: OnClickListenerApp.OnClickCallback = object : OnClickListenerApp.OnClickCallback {
        override fun onClicked(view: View?, position: Int) {
            try {
                val item = imageAdapter!!.list[position]
                when (view!!.id) {
                    // Tapping an empty slot does nothing; only slots with an image open the large
                    // view.
                    R.id.ivImage -> if (item.image.isNotEmpty()) {
                        viewBigImage(item.image)
                    }
                    R.id.ivAdd -> {
                        isFBPP = false
                        // The tapped slot index is stored before the picker opens, so the result
                        // can go back into that slot.
                        selectedImagePosition = position
                        isFromImage = true
                        // true means the placeholder slot was tapped, so a new photo is added.
                        // false means an existing photo is being replaced.
                        if (item.type == "add") {
                            addImage(true)
                        } else {
                            addImage(false)
                        }
                    }
                    else -> {}
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun showBottomSheetDialog(activity: Activity, type: String) {
        try {
            when (type) {
                "education" -> {
                    bottomSheetDialog = BottomSheetDialog(activity, R.style.SheetDialog)
                    val sheetView = activity.layoutInflater.inflate(R.layout.bottom_sheet_list, null)
                    val llParent = sheetView.findViewById<LinearLayout>(R.id.llParent)
                    val tvHeading = sheetView.findViewById<TextView>(R.id.tvHeading)
                    tvHeading.text = getString(R.string.select_education)
                    val educationList =
                        appSession!!.urls!!.education!!
                    for (item in educationList) {
                        val tv = TextView(activity)
                        tv.setPadding(
                            activity.resources.getDimensionPixelOffset(R.dimen.activity_horizontal_margin),
                            activity.resources.getDimensionPixelOffset(R.dimen.dp8),
                            activity.resources.getDimensionPixelOffset(
                                R.dimen.activity_horizontal_margin
                            ),
                            activity.resources.getDimensionPixelOffset(
                                R.dimen.activity_horizontal_margin
                            )
                        )
                        tv.text = item.content
                        tv.textSize = 16f
                        tv.gravity = Gravity.CENTER
                        tv.setTextColor(activity.resources.getColor(R.color.text_color_secondary))
                        llParent.addView(tv)
                        tv.setOnClickListener(View.OnClickListener {
                            bottomSheetDialog!!.dismiss()
                            // Education is the only choice also kept in a field, so it can be read
                            // back later; age and sign live only in their TextViews.
                            view!!.findViewById<TextView>(R.id.tvEducation).text = item.content
                            education = item.content
                            // Re-evaluated after each pick so the form button reflects the new
                            // value.
                            setFormButton()
                        })
                    }
                    bottomSheetDialog!!.setContentView(sheetView)
                }
                "age" -> {
                    bottomSheetDialog = BottomSheetDialog(activity, R.style.SheetDialog)
                    val sheetView = activity.layoutInflater.inflate(R.layout.bottom_sheet_list, null)
                    val tvHeading = sheetView.findViewById<TextView>(R.id.tvHeading)
                    tvHeading.text = getString(R.string.select_age)
                    val llParent = sheetView.findViewById<LinearLayout>(R.id.llParent)
                    for (item in ageList) {
                        val tv = TextView(activity)
                        tv.setPadding(
                            activity.resources.getDimensionPixelOffset(R.dimen.activity_horizontal_margin),
                            activity.resources.getDimensionPixelOffset(R.dimen.dp8),
                            activity.resources.getDimensionPixelOffset(
                                R.dimen.activity_horizontal_margin
                            ),
                            activity.resources.getDimensionPixelOffset(
                                R.dimen.activity_horizontal_margin
                            )
                        )
                        tv.text = item
                        tv.textSize = 16f
                        tv.gravity = Gravity.CENTER
                        tv.setTextColor(activity.resources.getColor(R.color.text_color_secondary))
                        llParent.addView(tv)
                        tv.setOnClickListener(View.OnClickListener {
                            bottomSheetDialog!!.dismiss()
                            view!!.findViewById<TextView>(R.id.tvAge).text = item
                            setFormButton()
                        })
                    }
                    bottomSheetDialog!!.setContentView(sheetView)
                }
                "sign" -> {
                    bottomSheetDialog = BottomSheetDialog(activity, R.style.SheetDialog)
                    val sheetView = activity.layoutInflater.inflate(R.layout.bottom_sheet_list, null)
                    val llParent = sheetView.findViewById<LinearLayout>(R.id.llParent)
                    val tvHeading = sheetView.findViewById<TextView>(R.id.tvHeading)
                    tvHeading.text = getString(R.string.select_sign)
                    val signList = activity.resources.getStringArray(R.array.zodiac_signs)
                    for (item in signList!!) {
                        val tv = TextView(activity)
                        tv.setPadding(
                            activity.resources.getDimensionPixelOffset(R.dimen.activity_horizontal_margin),
                            activity.resources.getDimensionPixelOffset(R.dimen.dp8),
                            activity.resources.getDimensionPixelOffset(
                                R.dimen.activity_horizontal_margin
                            ),
                            activity.resources.getDimensionPixelOffset(
                                R.dimen.activity_horizontal_margin
                            )
                        )
                        tv.text = item
                        tv.textSize = 16f
                        tv.gravity = Gravity.CENTER
                        tv.setTextColor(activity.resources.getColor(R.color.text_color_secondary))
                        llParent.addView(tv)
                        tv.setOnClickListener(View.OnClickListener {
                            bottomSheetDialog!!.dismiss()
                            view!!.findViewById<TextView>(R.id.tvSign).text = item
                            setFormButton()
                        })
                    }
                    bottomSheetDialog!!.setContentView(sheetView)
                }
                "instagram" -> {
                    // The list is filled before the heading is built, so the count in brackets
                    // matches the images shown.
                    getInstagramList()
                    bottomSheetDialog = BottomSheetDialog(activity, R.style.SheetDialog)
                    val sheetView = activity.layoutInflater.inflate(R.layout.bottom_sheet_rv, null)
                    val rvList = sheetView.findViewById<RecyclerView>(R.id.rvList)
                    val tvHeading = sheetView.findViewById<TextView>(R.id.tvHeadingUp)
                    tvHeading.text = getString(R.string.instagram_images) + " (" + instagramImageList.size + ")"
                    val showImageAdapter = ShowImageAdapter(
                        activity,
                        instagramImageList,
                        ""
                    )
                    // Four columns for the image picker, against three in the profile grid.
                    rvList.layoutManager = GridLayoutManager(activity, 4)
                    rvList.isNestedScrollingEnabled = true
                    showImageAdapter.setOnClickCallback(object : OnClickListenerApp.OnClickCallback {
                        override fun onClicked(view: View?, position: Int) {
                            // The chosen image is fetched first, then the sheet closes and a
                            // progress dialog covers the download.
                            getImageFromFB((showImageAdapter.list[position] as UtilityDTO).image)
                            bottomSheetDialog!!.dismiss()
                            dialogProgress(activity).show()
                        }
                    })
                    rvList.adapter = showImageAdapter
                    bottomSheetDialog!!.setContentView(sheetView)
                }
            }
            // Shown after the branch so every type shares one show path. A type with no matching
            // branch leaves bottomSheetDialog null; the call then throws and is caught below.
            bottomSheetDialog!!.show()
            // Clearing the field on dismiss means each open builds a new dialog instead of reusing
            // a dismissed one.
            bottomSheetDialog!!.setOnDismissListener { bottomSheetDialog = null }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    @Throws(JSONException::class)
    private fun getImageJsonString(): String {
        val jsonArray = JSONArray()
        for (item in imageList) {
            // Blank image slots, such as the "add" placeholder, are left out of the payload.
            if (item.image.isNotEmpty()) {
                val photoJSON = JSONObject()
                photoJSON.put("image", item.image)
                jsonArray.put(photoJSON)
            }
        }
        // No usable entries yield an empty string rather than "[]". For images "a", "" and "b" the
        // result is [{"image":"a"},{"image":"b"}].
        return if (jsonArray.length() == 0) {
            ""
        } else {
            jsonArray.toString()
        }
    }

    @Throws(JSONException::class)
    private fun getInterestJsonString(): String {
        val jsonArray = JSONArray()
        for (item in interestedInList) {
            // Entries without an id are skipped; each kept entry carries both "_id" and "name".
            if (item.id.isNotEmpty()) {
                val photoJSON = JSONObject()
                photoJSON.put("_id", item.id)
                photoJSON.put("name", item.name)
                jsonArray.put(photoJSON)
            }
        }
        // As with images, an empty selection gives "" instead of an empty JSON array.
        return if (jsonArray.length() == 0) {
            ""
        } else {
            jsonArray.toString()
        }
    }

    internal fun openInstaImage() {
        try {
            // Both flags are set before the permission check, so they already hold when the method
            // returns early for a missing permission.
            isFBPP = true
            val perms =
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            // Each permission in perms is paired by position with the request code at the same
            // index.
            val permsRequestCode = arrayOf(1002, 1003, 1007)
            isFromImage = false
            // Without all permissions the sheet is not opened here.
            if (!checkPermission(perms, permsRequestCode)) {
                return
            }
            showBottomSheetDialog(activity!!, "instagram")
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun setImageAdapter() {
        try {
            // The built manager is not assigned; the grid below is the one attached to rvImages.
            ChipsLayoutManager.newBuilder(context)
                .setChildGravity(Gravity.TOP)
                .setScrollingEnabled(true)
                .setGravityResolver { Gravity.CENTER }
                .build()
            // Profile photos are laid out three per row.
            val layoutManager1: GridLayoutManager = GridLayoutManager(context, 3)
            // The adapter is given imageList itself, so changes made in resetImageList show after
            // notifyDataSetChanged.
            imageAdapter = AddImageAdapter(activity!!, imageList)
            imageAdapter!!.setOnClickCallback(onClickCallbackImage)
            view!!.findViewById<RecyclerView>(R.id.rvImages).layoutManager = layoutManager1
            view!!.findViewById<RecyclerView>(R.id.rvImages).adapter = imageAdapter
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    internal fun resetImageList() {
        try {
            // Only while fewer than five entries: drop a trailing "add" placeholder if there is
            // one, then append a fresh one. This keeps exactly one placeholder at the end, never
            // two. With four photos plus a placeholder the list stays at five.
            if (selectedImagePosition <= imageList.size && imageList.size < 5) {
                // On an empty list this lookup throws, so no placeholder is added. The catch block
                // below still refreshes the adapter.
                if (imageList[imageList.lastIndex].type == "add") {
                    imageList.removeAt(imageList.lastIndex)
                }
                val bean = UtilityDTO()
                bean.image = ""
                bean.type = "add"
                imageList.add(bean)
            }
            // Refresh in every case, including after a failure, so the grid shows whatever state
            // imageList reached.
            imageAdapter!!.notifyDataSetChanged()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            imageAdapter!!.notifyDataSetChanged()
        }
    }
}
