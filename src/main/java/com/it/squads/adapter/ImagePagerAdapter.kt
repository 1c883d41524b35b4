/*
 * Supplies ViewPager pages that each show one image, loaded with Glide from serverPath followed by
 * the list entry at that position. Each page is a new ImageView that also serves as its own key;
 * it is added in instantiateItem and removed in destroyItem.
 */
package com.it.squads.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.it.squads.R

class ImagePagerAdapter(
    private val list: List<String?>, serverPath: String, val context: Context
) : PagerAdapter() {
    private var width: Int = 480
    private var height: Int = 400
    private var serverPath: String = ""

    private var defaultImage = R.drawable.img_profile_default

    init {
        this.serverPath = serverPath
    }

    /**
     * instantiateItem returns the ImageView itself as the page key, so an identity comparison is
     * enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun getCount(): Int {
        return list.size
    }


    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(container.context)
        try {
            imageView.layoutParams =
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP

            // A null entry is appended as the text "null". defaultImage shows while loading and on
            // error, so setDefaultImage affects only pages created after the call.
            Glide.with(context).load(serverPath + list[position])
                .error(defaultImage)
                .placeholder(defaultImage)
                .override(imageView.width, imageView.height).into(imageView)
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
        // Runs after the try, so the page is added and returned even when setting up the load
        // threw.
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val view = `object` as View
        container.removeView(view)
    }

    internal fun imageResize(width: Int, height: Int) {

        // Both sides must exceed 70, so (60, 200) changes nothing; setWidthHeight sets the values
        // without this check.
        if (width > 70 && height > 70) {
            this.height = height
            this.width = width
        }
    }

    fun setDefaultImage(image: Int) {
        this.defaultImage = image
    }

    fun setWidthHeight(width: Int, height: Int) {
        this.width = width
        this.height = height
    }
}
