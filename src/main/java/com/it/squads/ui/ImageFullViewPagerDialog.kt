/*
 * A full-screen dialog that pages through images with a circle indicator and an optional caption.
 * TouchImageAdapter resolves each entry: an empty string shows the default drawable, an existing
 * file path loads from disk, and anything else loads through Glide. Non-gif remote entries get
 * serverPath prepended. A parallel name list sets the caption while swiping, and with a user list
 * as well, the caption becomes a link that dismisses the dialog and passes the matching UserDTO to
 * the Listener. Names and users are indexed by pager position, so when they are non-empty they
 * must be at least as long as the image list.
 */
package com.it.squads.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.it.squads.R
import com.it.squads.dto.UserDTO
import com.it.squads.pager.CirclePageIndicator
import com.it.squads.view.TouchImageView
import java.io.File

class ImageFullViewPagerDialog : Dialog, View.OnClickListener {
    private var icImageDefault = R.drawable.img_profile_default
    /**
     * This prefix is joined only to remote non-gif entries, never to local files or gif URLs.
     */
    private var serverPath = ""
    constructor(context: Context, list: List<String>, position: Int, icImageDefault:Int, serverPath: String,
                nameList: ArrayList<String> = ArrayList(), userList: ArrayList<UserDTO> = ArrayList(),
                listener: Listener? = null): super(context){
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // A failure part-way through setup is printed and leaves the dialog as built so far.
        try {
            this.icImageDefault=icImageDefault
            this.serverPath=serverPath
            setContentView(R.layout.image_fullview_pager)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            findViewById<View>(R.id.iv_back)!!.setOnClickListener(this)



            val pager = findViewById<ViewPager>(R.id.ls_pager)
            val adapter = TouchImageAdapter(list, nameList)
            pager!!.setAdapter(adapter)
            // An offscreen limit equal to the list size keeps every page alive, so swiping never
            // reloads an image, at the cost of memory that grows with the list.
            pager!!.setOffscreenPageLimit(list.size)
            if (nameList.isNotEmpty()) {
                pager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        // onPageScrolled fires repeatedly during a drag with the leftmost visible
                        // page as position. For example, dragging from page 2 toward 3 keeps
                        // showing nameList[2] until page 3 settles.
                        if (nameList[position].isNotEmpty()) {
                            findViewById<TextView>(R.id.tvName)!!.setText(nameList[position])
                        }
                        // With users attached, the name becomes a link to that user
                        if (userList.isNotEmpty()) {
                            // With users attached, this replaces the plain caption set above with
                            // a coloured, underlined version of the same name.
                            findViewById<TextView>(R.id.tvName)!!.setText(
                                Html.fromHtml("<font color='#ffa07a'><u>" + nameList[position] + "</u></font>"))
                            // The click handler is reset on every scroll callback so that it
                            // captures the current position.
                            findViewById<TextView>(R.id.tvName)!!.setOnClickListener {
                                dismiss()
                                // Without a listener, tapping the name only dismisses the dialog.
                                listener?.onClick(userList[position])
                            }
                        }
                    }

                    override fun onPageScrollStateChanged(state: Int) {}

                    override fun onPageSelected(position: Int) {}
                })
            } else {
                findViewById<TextView>(R.id.tvName)!!.setVisibility(View.GONE)
            }
            // A start position at or beyond the list size is ignored, and the pager stays on its
            // first page.
            if (position < list.size) pager!!.setCurrentItem(position)
            val mIndicator = findViewById<View>(R.id.linePageIndicator) as CirclePageIndicator
            mIndicator.setViewPager(pager)
            // A single image gets no indicator, since there is nothing to page between.
            if (list.size >= 2) {
                mIndicator.setVisibility(View.VISIBLE)
            } else {
                mIndicator.setVisibility(View.GONE)
            }


        }catch (e:Exception){
            e.printStackTrace()
        }

    }


    /**
     * Only the back view registers this listener, so any click here closes the dialog.
     */
    override fun onClick(v: View) {
        dismiss()
    }

    interface Listener {
        fun onClick(user: UserDTO)
    }

    /**
     * Being inner gives the adapter access to the dialog's default image, serverPath and context.
     */
    private inner class TouchImageAdapter(internal var list: List<String>, val name: ArrayList<String> = ArrayList()) : PagerAdapter() {

        override fun getCount(): Int {
            return list!!.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): View {
            val img = TouchImageView(container!!.context)
            val tv= TextView(container!!.context)
            val url = list!!.get(position)
            try {
                // Resolution examples: "" shows the default image; an existing "/x/a.jpg" loads
                // from disk; "a/b.gif" loads as given, as a gif; "a/b.jpg" loads serverPath +
                // "a/b.jpg".
                if (TextUtils.isEmpty(url)) {
                    img.setImageResource(icImageDefault)
                }else if (File(url).isFile){
                    Glide.with(this@ImageFullViewPagerDialog.context)
                            .load(File(url))
                            .placeholder(R.drawable.default_square)
                            .error(R.drawable.default_square)
                            .into(img)
                }else {
                    if (url.endsWith(".gif")) {
                        Glide.with(this@ImageFullViewPagerDialog.getContext())
                                .asGif().load(url)
                                .placeholder(icImageDefault)
                                .error(icImageDefault)
                                .override(1080, 1920)
                                .into(img)
                    } else {

                        Glide.with(this@ImageFullViewPagerDialog.getContext())
                                .load(serverPath + url)
                                .placeholder(icImageDefault)
                                .error(icImageDefault)
                                .override(1080, 1920)
                                .into(img)
                    }
                }
                if (name.isNotEmpty() && name[position].isNotEmpty()) {
                    tv.setText(name[position])
                }

            } catch (ome: OutOfMemoryError) {
                ome.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()

            }

            // The page is added whatever the load outcome, and the returned image view is the key
            // isViewFromObject matches by identity.
            container!!.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return img
        }


        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            // The key returned by instantiateItem is the view itself, so it can be removed
            // directly.
            container!!.removeView(view as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {

            return view === `object`
        }

    }

}
