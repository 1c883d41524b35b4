/*
 * Shows one page of images in a three-column grid and opens a full-screen pager over the whole
 * image set when an image is tapped. onCreate reads two JSON-encoded UtilityDTO lists and a page
 * index from the arguments. The page's list feeds the grid and the full list feeds the pager.
 * onViewCreated builds the adapter once the view exists, and the click callback uses the page
 * index and the full list to choose the pager's starting image.
 */
package com.it.squads.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.squads.BaseFragment
import com.it.squads.R
import com.it.squads.adapter.ShowImageAdapter
import com.it.squads.dto.UtilityDTO
import com.it.squads.util.AppSession
import com.it.squads.util.OnClickListenerApp

class ImageListChildFragment : BaseFragment() {

    private var instagramImageAdapter: ShowImageAdapter? = null
    /**
     * Entries shown in this page's grid; this stays empty when "json_data" is missing or null.
     */
    private var instagramImageList: ArrayList<UtilityDTO> = arrayListOf()
    /**
     * Full list across all pages, read from "json_data1"; it supplies the pager's images and the
     * index mapping.
     */
    private var instagramMainImageList: ArrayList<UtilityDTO> = arrayListOf()
    /**
     * Page index of this fragment; it stays 0 when the argument is absent.
     */
    private var position: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appSession = AppSession.getInstance(activity!!)
        bundle = arguments
        if (bundle != null && bundle!!.containsKey("json_data")) {
            val jsonInString = bundle!!.getString("json_data")
            if (jsonInString != null) {
                // The TypeToken keeps the generic element type, so Gson builds UtilityDTO elements
                // rather than untyped maps.
                val type = object : TypeToken<ArrayList<UtilityDTO>>() {
                }.type
                instagramImageList = Gson().fromJson<ArrayList<UtilityDTO>>(jsonInString, type)
            }
        }
        if (bundle != null && bundle!!.containsKey("json_data1")) {
            val jsonInString = bundle!!.getString("json_data1")
            if (jsonInString != null) {
                val type = object : TypeToken<ArrayList<UtilityDTO>>() {
                }.type
                instagramMainImageList = Gson().fromJson<ArrayList<UtilityDTO>>(jsonInString, type)
            }
        }
        if (bundle != null && bundle!!.containsKey("position")) {
            position = bundle!!.getInt("position")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.child_image_rv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Any exception is printed and swallowed, so a failure leaves the grid unset instead of
        // crashing the screen.
        try {
            super.onViewCreated(view, savedInstanceState)
            appSession = AppSession.getInstance(activity!!)
            setInstagramImageAdapter()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setInstagramImageAdapter() {
        try {
            // Only non-empty image strings go to the pager, so its indices shift past every entry
            // whose image is empty.
            val imageList = ArrayList<String>()
            for (imageDTO in instagramMainImageList) {
                if (imageDTO.image.isNotEmpty()) {
                    imageList.add(imageDTO.image)
                }
            }
            instagramImageAdapter = ShowImageAdapter(activity!!, instagramImageList, "")
            // requireView succeeds here because this runs only from onViewCreated.
            requireView().findViewById<RecyclerView>(R.id.rvImages).layoutManager = GridLayoutManager(activity, 3)
            requireView().findViewById<RecyclerView>(R.id.rvImages).adapter = instagramImageAdapter

            instagramImageAdapter!!.setOnClickCallback(object : OnClickListenerApp.OnClickCallback {
                override fun onClicked(view: View, position: Int) {
                    // Map the index on this page to an index in the full image list: every page
                    // before this one holds six images, and entries left out of imageList are not
                    // counted
                    val newPosition = instagramMainImageList.take(this@ImageListChildFragment.position * 6 + position).count { it.image.isNotEmpty() }
                    // Example: on page 1, tapping the third cell (position 2) takes the first 8
                    // entries; if one of them has an empty image, newPosition is 7.
                    val imageFullViewPagerDialog = ImageFullViewPagerDialog(activity!!, imageList, newPosition, R.drawable.img_profile_default, "")
                    imageFullViewPagerDialog.show()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
