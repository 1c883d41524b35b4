/*
 * Shows one user's profile in a fragment. The user is either the signed-in user from the session
 * or another user passed in the arguments as JSON, and it offers the actions that fit that user:
 * edit, friend requests, chat and report. onCreate reads the arguments and builds two view models.
 * onViewCreated registers observers on both of them and then runs initView, which either starts a
 * "user-details" request or copies the session user. Each fetched UserDTO lands in the GetData
 * observer, which stores it in userDTO and calls setData to fill every section. Button actions put
 * a request into upValues and send it through updateDataViewModel. A successful update calls
 * getData again, so the profile reloads with its new friendship state.
 */
package com.it.squads.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.adapter.ImagePagerAdapter
import com.it.squads.adapter.InterestAdapter
import com.it.squads.adapter.ShowImageAdapter
import com.it.squads.chat.SingleChat
import com.it.squads.data.getdata.GetDataView
import com.it.squads.data.getdata.GetDataViewModel
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dto.ChatDTO
import com.it.squads.dto.UserDTO
import com.it.squads.dto.UtilityDTO
import com.it.squads.pager.CirclePageIndicator
import com.it.squads.pager.ViewPagerCustomDuration
import com.it.squads.roundview.RoundTextView
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.BaseInterface
import com.it.squads.util.Utilities
import com.it.squads.view.ReadMoreTextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * The fragment is its own click listener for every button, its own page-change listener for the
 * post pager, and the view for both the GetData and UpdateData flows, so every result comes back
 * through methods of this class.
 */
class UserProfile : BaseFragment(), View.OnClickListener, ViewPager.OnPageChangeListener,
        GetDataView, UpdateDataView {

    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Scoped to this fragment through ViewModelProviders.of(this) in onCreate. initGetData and
     * initUpdateData dereference both models with !!, so onCreate must run before onViewCreated.
     */
    override var getDataViewModel: GetDataViewModel? = null
    private var instagramImageAdapter: ShowImageAdapter? = null
    private var interestedAdapter: InterestAdapter? = null
    override var updateDataViewModel: UpdateDataViewModel? = null
    /**
     * Stripe counter for the detail rows in setData: each visible row takes its background from
     * the parity of this value and then increments it. Only initView resets it to 0.
     */
    private var userViewCount = 0

    /**
     * Request parameters for update calls. Each action clears the map and refills it before
     * sending, so only one pending set of update parameters exists at a time.
     */
    override var upValues = hashMapOf<String, String>()

    /**
     * Request parameters for the "user-details" fetch, rebuilt by getData on every call.
     */
    override var values = hashMapOf<String, String>()
    private var interestedInList = arrayListOf<UtilityDTO>()
    private var instagramImageList = arrayListOf<UtilityDTO>()
    /**
     * Pages of the post images, at most six entries each, built in setData and read by
     * PagerAdapter.
     */
    private var splitInstagramImageList = arrayListOf<ArrayList<UtilityDTO>>()
    private var userDTO = UserDTO()
    /**
     * Empty means the signed-in user's own profile taken from the session. Any other value means
     * the profile is loaded from the server. The value "other" also swaps the menu toggle for a
     * back arrow when the profile turns out to be the signed-in user.
     */
    private var type = ""
    val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "json_data" argument is read only when a "type" key is present, so a bundle with
        // JSON but no type falls back to the session user in initView.
        bundle = arguments
        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)
        if (bundle != null) {
            if (bundle!!.containsKey("type")) {
                type = bundle!!.getString("type")!!
                if (bundle!!.containsKey("json_data")) {
                    val jsonData = bundle!!.getString("json_data")
                    if (jsonData != null) {
                        val typeToken = object : TypeToken<UserDTO>() {

                        }.type
                        // Only userDTO.id from this parsed object is needed before the fetch,
                        // because getData sends that id and setData later replaces the whole
                        // object with the server result.
                        userDTO = Gson().fromJson(jsonData, typeToken)
                    }
                }
            }
        }
        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mgr!!.showSoftInput(view, 0)
    }

    /**
     * Inflates the layout without attaching it. Every lookup in this class goes through
     * requireView(), so those calls throw if made before this view exists or after it is
     * destroyed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.user_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The observers are registered before initView, because initView may start the
        // user-details request at once. Any exception stops the remaining steps and is only
        // printed.
        try {
            super.onViewCreated(view, savedInstanceState)
            initUpdateData()
            initGetData()
            initHeader()
            initView()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns early when the fragment is detached. Otherwise it casts the host to MainActivity, so
     * the fragment must live inside that activity.
     */
    private fun initHeader() {
        if (activity == null) {
            return
        }
        val mainActivity = activity as MainActivity
        mainActivity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // The header is hidden 100 ms later through a Handler on the calling thread's looper, not
        // immediately.
        Handler().postDelayed(HeaderRunnable(mainActivity), 100)
    }

    /**
     * Holds the activity reference until the delayed run. The run itself only sets the header
     * visibility to GONE.
     */
    private inner class HeaderRunnable(private val mainActivity: MainActivity) : Runnable {

        override fun run() {
            mainActivity.setHeaderVisibility(View.GONE)
        }
    }

    /**
     * Binds every button to onClick and then chooses the data source. This method is also re-run
     * from onActivityResult, which restores the edit button listener that onClick removes.
     */
    private fun initView() {
        try {
            requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.ivToogle).setOnClickListener(this)
            requireView().findViewById<ImageView>(R.id.fabEdit).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.rtvAccept).setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.rtvReject).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.rtvAddFriend).setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.rtvUnFriend).setOnClickListener(this)
            requireView().findViewById<RoundTextView>(R.id.rtvDelete).setOnClickListener(this)
            requireView().findViewById<TextView>(R.id.rtvSendMessage).setOnClickListener(this)
            requireView().findViewById<CardView>(R.id.cvReportUser).setOnClickListener(this)
            // Restarts the row striping so that a rebuilt profile begins again with the shaded
            // colour.
            userViewCount = 0
            // For a fetched profile, setData runs later from the GetData observer and not here.
            if (type.isNotEmpty()) {
                getData()
                requireView().findViewById<ImageView>(R.id.fabEdit).visibility = View.GONE
            } else {
                // A session user whose token is empty leaves the views unfilled.
                userDTO = appSession!!.user!!
                if (userDTO.token.isNotEmpty()) {
                    setData()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Fills all sections from userDTO. It runs after every successful fetch and whenever the
     * session user is shown, and the catch turns any failure, such as bad post JSON, into a
     * printed stack trace that skips the rest.
     */
    private fun setData() {
        try {
            // The profile is treated as the viewer's own when its id matches the session user's
            // id. In that case the edit button shows and reporting is hidden.
            if (userDTO.id == appSession!!.user!!.id) {
                requireView().findViewById<ImageView>(R.id.fabEdit).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.ivBack).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivToogle).visibility = View.VISIBLE
                if (type.isNotEmpty() && type == "other") {
                    requireView().findViewById<ImageView>(R.id.ivToogle).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
                }
                requireView().findViewById<CardView>(R.id.cvReportUser).visibility = View.GONE
            } else {
                requireView().findViewById<ImageView>(R.id.fabEdit).visibility = View.GONE
                requireView().findViewById<CardView>(R.id.cvReportUser).visibility = View.VISIBLE
                // For a blocked user the whole button bar is hidden, and the individual button
                // visibilities are left as they were.
                if (userDTO.blockStatus == "block") {
                    requireView().findViewById<RelativeLayout>(R.id.rlButton).visibility = View.GONE
                } else {
                    // isFriend selects which action group shows. "yes" shows message/unfriend,
                    // "delete" shows the delete button, "accept" shows accept/reject, and "no"
                    // shows add-friend, but only when isMatchSquad is "yes".
                    requireView().findViewById<LinearLayout>(R.id.llSendUnFriend).visibility = if (userDTO.isFriend == "yes") View.VISIBLE else View.GONE
                    requireView().findViewById<RoundTextView>(R.id.rtvDelete).visibility = if (userDTO.isFriend == "delete") View.VISIBLE else View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llAcceptReject).visibility = if (userDTO.isFriend == "accept") View.VISIBLE else View.GONE
                    if (userDTO.isFriend == "no") {
                        requireView().findViewById<TextView>(R.id.rtvAddFriend).visibility = if (userDTO.isMatchSquad == "yes") View.VISIBLE else View.GONE
                    } else {
                        requireView().findViewById<TextView>(R.id.rtvAddFriend).visibility = View.GONE
                    }
                }
            }
            // Both replacements are case-sensitive and literal. For example, first name "Ann",
            // last name "Lee" and age "25 Years" produce "Ann Lee, 25 ", with the space before
            // "Years" kept.
            requireView().findViewById<TextView>(R.id.tvName).text = userDTO.firstName + " " + userDTO.lastName + ", " + userDTO.age.replace("Years", "", false).replace("years", "", false)
            if (userDTO.about.isNotEmpty()) {
                requireView().findViewById<ReadMoreTextView>(R.id.tvAbout).text = Utilities.upperCaseFirst(userDTO.about)
                requireView().findViewById<TextView>(R.id.tvAboutHeader).visibility = View.VISIBLE
                requireView().findViewById<ReadMoreTextView>(R.id.tvAbout).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ReadMoreTextView>(R.id.tvAbout).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvAboutHeader).visibility = View.GONE
            }
            if (userDTO.gender.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvGender).text = Utilities.upperCaseFirst(userDTO.gender)
                requireView().findViewById<LinearLayout>(R.id.llGender).visibility = View.VISIBLE
                // Rows alternate colours by the shared counter, so hidden rows are skipped in the
                // pattern. For example, if gender is empty but work and education are set, work
                // gets count 0 (input_field_light_2) and education gets count 1 (white).
                if (userViewCount % 2 == 0) {
                    requireView().findViewById<LinearLayout>(R.id.llGender).setBackgroundColor(resources.getColor(R.color.input_field_light_2))
                } else {
                    requireView().findViewById<LinearLayout>(R.id.llGender).setBackgroundColor(resources.getColor(R.color.white))
                }
                userViewCount++
            } else {
                requireView().findViewById<LinearLayout>(R.id.llGender).visibility = View.GONE
            }
            if (userDTO.whereYouWork.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvWorking).text = Utilities.upperCaseFirst(userDTO.whereYouWork)
                requireView().findViewById<LinearLayout>(R.id.llWorking).visibility = View.VISIBLE
                if (userViewCount % 2 == 0) {
                    requireView().findViewById<LinearLayout>(R.id.llWorking).setBackgroundColor(resources.getColor(R.color.input_field_light_2))
                } else {
                    requireView().findViewById<LinearLayout>(R.id.llWorking).setBackgroundColor(resources.getColor(R.color.white))
                }
                userViewCount++
            } else {
                requireView().findViewById<LinearLayout>(R.id.llWorking).visibility = View.GONE
            }
            if (userDTO.education.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvEducation).text = Utilities.upperCaseFirst(userDTO.education)
                requireView().findViewById<LinearLayout>(R.id.llEducation).visibility = View.VISIBLE
                if (userViewCount % 2 == 0) {
                    requireView().findViewById<LinearLayout>(R.id.llEducation).setBackgroundColor(resources.getColor(R.color.input_field_light_2))
                } else {
                    requireView().findViewById<LinearLayout>(R.id.llEducation).setBackgroundColor(resources.getColor(R.color.white))
                }
                userViewCount++
            } else {
                requireView().findViewById<LinearLayout>(R.id.llEducation).visibility = View.GONE
            }
            if (userDTO.whereYouWentToSchool.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvSchool).text = Utilities.upperCaseFirst(userDTO.whereYouWentToSchool)
                requireView().findViewById<LinearLayout>(R.id.llSchool).visibility = View.VISIBLE
                if (userViewCount % 2 == 0) {
                    requireView().findViewById<LinearLayout>(R.id.llSchool).setBackgroundColor(resources.getColor(R.color.input_field_light_2))
                } else {
                    requireView().findViewById<LinearLayout>(R.id.llSchool).setBackgroundColor(resources.getColor(R.color.white))
                }
                userViewCount++
            } else {
                requireView().findViewById<LinearLayout>(R.id.llSchool).visibility = View.GONE
            }
            if (userDTO.relationshipStatus.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tvRelationship).text = Utilities.upperCaseFirst(userDTO.relationshipStatus)
                requireView().findViewById<LinearLayout>(R.id.llRelationShip).visibility = View.VISIBLE
                if (userViewCount % 2 == 0) {
                    requireView().findViewById<LinearLayout>(R.id.llRelationShip).setBackgroundColor(resources.getColor(R.color.input_field_light_2))
                } else {
                    requireView().findViewById<LinearLayout>(R.id.llRelationShip).setBackgroundColor(resources.getColor(R.color.white))
                }
                userViewCount++
            } else {
                requireView().findViewById<LinearLayout>(R.id.llRelationShip).visibility = View.GONE
            }
            // The location is set unconditionally. An empty location still leaves its row in
            // place.
            requireView().findViewById<TextView>(R.id.tvLocation).text = Utilities.upperCaseFirst(userDTO.location)
            val properties = arrayListOf<UtilityDTO>()
            var property = UtilityDTO()
            // This runs after the relationship block above. It overrides that visibility, so
            // "Prefer not to say" hides the row even when it is non-empty, and an empty value
            // keeps it hidden.
            requireView().findViewById<LinearLayout>(R.id.llRelationShip).visibility = if (userDTO.relationshipStatus.isNotEmpty() && userDTO.relationshipStatus != "Prefer not to say") View.VISIBLE else View.GONE
            // Each property is added unless its value is exactly "Prefer not to say". An empty
            // string still adds a row with an empty value. The order is smoke, drink, zodiac.
            if (userDTO.smoke != "Prefer not to say") {
                property = UtilityDTO()
                property.title = getString(R.string.smoke)
                property.value = Utilities.upperCaseFirst(userDTO.smoke)
                // The count field carries the drawable resource id that showProperty draws beside
                // the heading.
                property.count = R.drawable.ic_smoke
                properties.add(property)
            }
            if (userDTO.drink != "Prefer not to say") {
                property = UtilityDTO()
                property.title = getString(R.string.drink)
                property.value = Utilities.upperCaseFirst(userDTO.drink)
                property.count = R.drawable.ic_drink
                properties.add(property)
            }
            if (userDTO.zodicSigns != "Prefer not to say") {
                property = UtilityDTO()
                property.title = getString(R.string.zodiac_sign)
                property.value = Utilities.upperCaseFirst(userDTO.zodicSigns)
                property.count = R.drawable.ic_astronomical
                properties.add(property)
            }
            // When there are no properties only the heading is hidden, and llProperties keeps
            // whatever rows an earlier call added. When the list is not empty, the heading's
            // visibility is not changed here.
            if (properties.isEmpty()) {
                requireView().findViewById<TextView>(R.id.tvSocialInfoCons).visibility = View.GONE
            } else {
                showProperty(properties)
            }
            val images = arrayListOf<String>()

            // Only the stored image names are collected. setImages prefixes each one with the
            // session's userImage base URL.
            for (image in userDTO.imageList) {
                images.add(image.image)
            }
            setImages(images)
            // An empty interestedIn list leaves the previous chips and adapter untouched.
            if (userDTO.interestedIn.isNotEmpty()) {
                interestedInList.clear()
                interestedInList.addAll(userDTO.interestedIn)
                setInterestedAdapter()
            }
            // instagramPost is a JSON array string whose objects must carry "standard_url" and
            // "thumbnail_url". A missing key or bad JSON throws, and the outer catch skips the
            // pager setup.
            if (userDTO.instagramPost.isNotEmpty() || userDTO.instagramPost != "") {
                instagramImageList.clear()
                val jsonArray = JSONArray(userDTO.instagramPost)
                for (i in 0 until jsonArray.length()) {
                    val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                    val utilityDTO = UtilityDTO()
                    utilityDTO.image = jsonObject.getString("standard_url")
                    utilityDTO.thumbnail = jsonObject.getString("thumbnail_url")
                    instagramImageList.add(utilityDTO)
                }
                // Each pager page shows up to six images
                val imagesPerPage = 6
                splitInstagramImageList.clear()
                // The list is cut into slices of six. For example, 14 images give slices [0,6),
                // [6,12) and [12,14), which makes three pages. Copying each subList into a new
                // ArrayList keeps the pages independent of later clears of instagramImageList.
                for (i in 0 until this.instagramImageList.size step imagesPerPage) {
                    val splitImage = ArrayList(instagramImageList.subList(i, Math.min(i + imagesPerPage, instagramImageList.size)))
                    splitInstagramImageList.add(splitImage)
                }
                setInstagramImageAdapter()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setInterestedAdapter() {
        try {
            // Chips flow left to right and wrap into rows, each child is centred by the gravity
            // resolver, and a new adapter over interestedInList is built on every call.
            val chipsLayoutManager = ChipsLayoutManager.newBuilder(context)
                    .setChildGravity(Gravity.TOP)
                    .setScrollingEnabled(true)
                    .setGravityResolver(IChildGravityResolver { Gravity.CENTER })
                    .build()
            interestedAdapter = InterestAdapter(activity!!, interestedInList)
            requireView().findViewById<RecyclerView>(R.id.rvInterested).layoutManager = chipsLayoutManager
            requireView().findViewById<RecyclerView>(R.id.rvInterested).adapter = interestedAdapter
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Uses childFragmentManager because each page is a fragment nested inside this one.
     */
    private fun setInstagramImageAdapter() {
        try {
            requireView().findViewById<ViewPagerCustomDuration>(R.id.vwPager).adapter = PagerAdapter(childFragmentManager)
            requireView().findViewById<CirclePageIndicator>(R.id.pIndicator).setViewPager(requireView().findViewById<ViewPagerCustomDuration>(R.id.vwPager))
            requireView().findViewById<CirclePageIndicator>(R.id.pIndicator).setOnPageChangeListener(this)
            requireView().findViewById<TextView>(R.id.tvInstagramHeading).visibility = View.VISIBLE
            requireView().findViewById<ViewPagerCustomDuration>(R.id.vwPager).visibility = View.VISIBLE
            requireView().findViewById<CirclePageIndicator>(R.id.pIndicator).visibility = View.VISIBLE
            // A single page needs no indicator dots.
            if (splitInstagramImageList.size == 1) {
                requireView().findViewById<CirclePageIndicator>(R.id.pIndicator).visibility = View.GONE
            }
            // With fewer than four images the pager height is fixed to the dp150 dimension.
            // Otherwise it keeps its layout height.
            if (instagramImageList.size < 4) {
                requireView().findViewById<ViewPagerCustomDuration>(R.id.vwPager).layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity!!.resources.getDimensionPixelOffset(R.dimen.dp150))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Removes all existing rows first, so repeated setData calls do not duplicate them.
     */
    private fun showProperty(utilityDTOS: ArrayList<UtilityDTO> = arrayListOf()) {
        try {
            requireView().findViewById<LinearLayout>(R.id.llProperties).removeAllViews()
            for (i in 0 until utilityDTOS.size) {
                val linearLayout = activity!!.layoutInflater.inflate(R.layout.item_profile_property, null)
                val utilityDTO = utilityDTOS[i]
                linearLayout.findViewById<TextView>(R.id.tvHeading).text = utilityDTO.title
                linearLayout.findViewById<TextView>(R.id.tvValue).text = utilityDTO.value
                // Even indices get the shaded background, and odd rows keep the item layout's own
                // background.
                if (i % 2 == 0) {
                    linearLayout.findViewById<LinearLayout>(R.id.llMainItem).setBackgroundColor(activity!!.resources.getColor(R.color.input_field_light_2))
                }
                // The icon goes at the start side of the heading, taken from the resource id
                // stored in count.
                linearLayout.findViewById<TextView>(R.id.tvHeading).setCompoundDrawablesRelativeWithIntrinsicBounds(utilityDTO.count, 0, 0, 0)
                requireView().findViewById<LinearLayout>(R.id.llProperties).addView(linearLayout)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * With one image, the pager is filled but a separate ImageView is shown and the dots are
     * hidden. With several images, the pager and dots show. With none, the pager and dots are
     * hidden.
     */
    private fun setImages(imageList: List<String>) {
        try {
            if (imageList.isNotEmpty()) {
                // Pages load from the session's userImage base URL plus each name. The default
                // drawable is used for pages that fail or have no image.
                val imagePagerAdapter = ImagePagerAdapter(imageList, appSession!!.urls!!.userImage, activity!!)
                imagePagerAdapter.setDefaultImage(R.drawable.img_profile_default)
                // The display size is full screen width by half that width. Loaded bitmaps are
                // resized to screenSize.first by the dp200 dimension.
                imagePagerAdapter.setWidthHeight(resources.displayMetrics.widthPixels, resources.displayMetrics.widthPixels / 2)
                imagePagerAdapter.imageResize(screenSize.first, resources.getDimensionPixelSize(R.dimen.dp200))
                requireView().findViewById<ViewPagerCustomDuration>(R.id.viewPager).adapter = imagePagerAdapter
                requireView().findViewById<CirclePageIndicator>(R.id.circlePageIndicator).setViewPager(requireView().findViewById<ViewPagerCustomDuration>(R.id.viewPager))
                requireView().findViewById<CirclePageIndicator>(R.id.circlePageIndicator).visibility = View.VISIBLE
                if (imageList.size == 1) {
                    requireView().findViewById<ImageView>(R.id.ivGiverImage).visibility = View.VISIBLE
                    requireView().findViewById<CirclePageIndicator>(R.id.circlePageIndicator).visibility = View.GONE
                    // Glide is sized to the ImageView's current width and height, and shows the
                    // default drawable both while loading and on error.
                    Glide.with(activity!!)
                            .load(appSession!!.urls!!.userImage + imageList[0])
                            .error(R.drawable.img_profile_default)
                            .placeholder(R.drawable.img_profile_default)
                            .override(requireView().findViewById<ImageView>(R.id.ivGiverImage).width, requireView().findViewById<ImageView>(R.id.ivGiverImage).height)
                            .into(requireView().findViewById<ImageView>(R.id.ivGiverImage))
                } else {
                    requireView().findViewById<ImageView>(R.id.ivGiverImage).visibility = View.GONE
                    requireView().findViewById<CirclePageIndicator>(R.id.circlePageIndicator).visibility = View.VISIBLE
                }
                // The tap listener is attached based on the signed-in user's own image list, not
                // the displayed user's list.
                if (appSession!!.user!!.imageList.isNotEmpty()) {
                    requireView().findViewById<ViewPagerCustomDuration>(R.id.viewPager).setOnItemClickListener(ImagesItemClickListener())
                }
                // Resets both the pager and the indicator to the first image after each rebuild.
                requireView().findViewById<ViewPagerCustomDuration>(R.id.viewPager).setCurrentItem(0, true)
                requireView().findViewById<CirclePageIndicator>(R.id.circlePageIndicator).setCurrentItem(0)
            } else {
                // ivGiverImage is not touched here, so it keeps whatever visibility an earlier
                // call gave it.
                requireView().findViewById<ViewPagerCustomDuration>(R.id.viewPager).visibility = View.GONE
                requireView().findViewById<CirclePageIndicator>(R.id.circlePageIndicator).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * onItemClick takes no action, so tapping a profile image has no effect.
     */
    private inner class ImagesItemClickListener : ViewPagerCustomDuration.OnItemClickListener {

        override fun onItemClick(position: Int) {
        }
    }

    /**
     * Each branch matches the clicked view by identity against a fresh findViewById lookup.
     */
    override fun onClick(view: View?) {
        if (view == requireView().findViewById<ImageView>(R.id.ivBack)) {
            activity!!.onBackPressed()
        } else if (view == requireView().findViewById<ImageView>(R.id.ivToogle)) {
            (activity as MainActivity).toggleNavigation()
        } else if (view == requireView().findViewById<ImageView>(R.id.fabEdit)) {
            // The edit button's listener is removed so it cannot open a second editor. initView
            // sets it again when onActivityResult runs.
            view!!.setOnClickListener(null)
            fragment = EditProfile()
            bundle = Bundle()
            fragment!!.arguments = bundle
            // Request code 9090 is the value that later arrives in this fragment's
            // onActivityResult, which ignores the code and rebuilds the screen.
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "EditProfile")
        } else if (view == requireView().findViewById<RoundTextView>(R.id.rtvUnFriend)) {
            // Unfriend is sent by invitation id, not by user id. Add-friend and report send to_id
            // instead.
            upValues.clear()
            upValues["token"] = appSession!!.user!!.token
            upValues["invitation_id"] = userDTO.invitationID
            checkPreUpdateData("unfriend")
            updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "unfriend")

        } else if (view == requireView().findViewById<TextView>(R.id.rtvAccept)) {
            // Accept, reject and delete all go through updateStatus with one status word, and only
            // the status word differs between them.
            updateStatus(userDTO, "accepted")
        } else if (view == requireView().findViewById<RoundTextView>(R.id.rtvReject)) {
            updateStatus(userDTO, "rejected")
        } else if (view == requireView().findViewById<RoundTextView>(R.id.rtvDelete)) {
            updateStatus(userDTO, "deleted")
        } else if (view == requireView().findViewById<TextView>(R.id.rtvSendMessage)) {
            val chatDTO = ChatDTO()
            // A profile with no images opens the chat with no image.
            chatDTO.fromImage = userDTO.imageList.firstOrNull()?.image.orEmpty()
            // The chat title is the first name plus the first letter of the last name. For
            // example, "Ann" and "Lee" become "Ann L" before upperCaseFirst, and an empty last
            // name adds nothing after the space.
            chatDTO.fromName = Utilities.upperCaseFirst(userDTO.firstName + " " + userDTO.lastName.take(1))
            chatDTO.fromId = userDTO.id
            fragment = SingleChat()
            bundle = Bundle()
            // SingleChat receives the ChatDTO as JSON under "json_data" with type "user", the same
            // key names this fragment reads in onCreate.
            bundle!!.putString("json_data", Gson().toJson(chatDTO))
            bundle!!.putString("type", "user")
            fragment!!.arguments = bundle
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "SingleChat")
        } else if (view == requireView().findViewById<TextView>(R.id.rtvAddFriend)) {
            upValues.clear()
            upValues["token"] = appSession!!.user!!.token
            upValues["to_id"] = userDTO.id
            checkPreUpdateData("send-invitation")
            updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "send-invitation")
        } else if (view == requireView().findViewById<CardView>(R.id.cvReportUser)) {
            showBottomSheetDialog()
        }
    }

    /**
     * Builds a new dialog each time it opens and replaces the previous reference in
     * bottomSheetDialog.
     */
    private fun showBottomSheetDialog() {
        bottomSheetDialog = BottomSheetDialog(activity!!, R.style.SheetDialog)
        val sheetView = activity!!.layoutInflater.inflate(R.layout.bottom_sheet_report_user, null)
        val tvSubmit = sheetView.findViewById<TextView>(R.id.tvReport)
        val tvDismiss = sheetView.findViewById<TextView>(R.id.tvDismiss)
        val etReportUser = sheetView.findViewById<EditText>(R.id.etReportUser)
        tvSubmit.setOnClickListener {
            val reason = etReportUser.text.toString()
            // An empty reason sends nothing. The dialog is dismissed either way, so an empty
            // submit just closes it.
            if (!TextUtils.isEmpty(reason)) {
                upValues.clear()
                upValues["token"] = appSession!!.user!!.token
                upValues["to_id"] = userDTO.id
                upValues["reason"] = reason
                checkPreUpdateData("report-user")
                updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "report-user")
            }
            bottomSheetDialog!!.dismiss()
        }

        tvDismiss.setOnClickListener {
            bottomSheetDialog!!.dismiss()
        }
        bottomSheetDialog!!.setContentView(sheetView)
        bottomSheetDialog!!.show()
    }

    /**
     * Sends the given status for the user's invitation. The result arrives in the UpdateData
     * observer, which refetches the profile on success.
     */
    private fun updateStatus(user: UserDTO, status: String) {
        upValues.clear()
        upValues["token"] = appSession!!.user!!.token
        upValues["status"] = status
        upValues["invitation_id"] = user.invitationID
        checkPreUpdateData("update-invitation-status")
        updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "update-invitation-status")
    }

    /**
     * Requires userDTO.id to be set already, because it becomes the "_id" parameter. Extra vararg
     * strings are passed through to fetchData unchanged.
     */
    override fun getData(vararg data: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        values["_id"] = userDTO.id
        checkPreGetData("user-details")
        // The progress dialog shown by checkPreGetData is dismissed in onPosGetData when the
        // observer fires.
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, "user-details", *data)
    }

    /**
     * Observes with the fragment as lifecycle owner. The !! means a null result throws inside the
     * observer, and a successful result must carry a UserDTO in result.data or the cast throws.
     */
    override fun initGetData() {
        getDataViewModel!!.successData.observe(this, Observer { liveDataResult ->
            onPosGetData(liveDataResult!!.requestType)
            if (liveDataResult.isSuccess) {
                userDTO = liveDataResult.result.data as UserDTO
                setData()
            } else {
                when (liveDataResult.errorType) {
                    -1 -> showError(getString(R.string.whoops), getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                    // A 400 shows the server's message without a retry button. Server and network
                    // errors use showError, which does show retry.
                    400 -> showMessage(getString(R.string.whoops), liveDataResult.message, R.drawable.no_record_found)
                    BaseInterface.SERVER_ERROR -> showError(getString(R.string.whoops), resources.getString(R.string.server_error), R.drawable.something_went_wrong, getString(R.string.try_again))
                    BaseInterface.NETWORK_ERROR -> showError(getString(R.string.no_internet_connection), resources.getString(R.string.network_error), R.drawable.no_internet_connection, getString(R.string.try_again))
                    BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                    BaseInterface.BASE_URL_MISSING -> {
                        // A missing base URL starts BaseUrlTask and also tells the user a server
                        // error occurred.
                        BaseUrlTask(activity!!).getData()
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                }
            }
        })
    }

    /**
     * showProgress, showError and showMessage share the llMessageMain overlay and differ only in
     * which children show. None of them hides llMessageMain again.
     */
    override fun showProgress() {
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.GONE
    }

    /**
     * The action text goes on tvRetry, which becomes visible. This is the only one of the three
     * states with a retry label.
     */
    override fun showError(title: String, message: String, image: Int, action: String) {
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message
        requireView().findViewById<TextView>(R.id.tvRetry).text = action
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.VISIBLE
    }

    /**
     * Same as showError, except tvRetry is hidden and keeps its old text.
     */
    override fun showMessage(title: String, message: String, image: Int) {
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.GONE
    }

    /**
     * Shows the progress dialog before a fetch. onPosGetData dismisses it when the result arrives.
     */
    override fun checkPreGetData(requestType: String) {
        dialogProgress(activity!!).show()
        dialogProgress(activity!!).show()
    }

    override fun onPosGetData(requestType: String) {
        dialogProgress(activity!!).dismiss()
    }


    /**
     * Builds one ImageListChildFragment per slice. Each page receives its own slice as
     * "json_data", the whole list as "json_data1" and its page index as "position".
     */
    inner class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {

            val bundle = Bundle()
            // splitInstagramImageList[position] must exist. getCount keeps position below its
            // size.
            bundle.putString("json_data", Gson().toJson(splitInstagramImageList[position]))
            bundle.putString("json_data1", Gson().toJson(instagramImageList))
            bundle.putInt("position", position)
            val fragment = ImageListChildFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Returns zero when there are no images. Otherwise it returns the number of pages, for
         * example three for 14 images.
         */
        override fun getCount(): Int {
            return if (instagramImageList.isEmpty()) 0 else splitInstagramImageList.size
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only code PHONE_STATE is handled. A denial with "don't ask again" set leads to the
        // rationale prompt. An empty grantResults would throw here.
        if (requestCode == BaseInterface.PHONE_STATE && grantResults[0] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(permissions[0])) {
            askForRational()
        }
    }

    /**
     * A null result is ignored. Otherwise the progress dialog is dismissed before success or error
     * handling.
     */
    override fun initUpdateData() {
        updateDataViewModel!!.successData.observe(this, Observer { liveDataResult ->

            if (liveDataResult == null) {
                return@Observer
            }
            onPostUpdateData(liveDataResult.requestType)
            if (liveDataResult.isSuccess) {
                // A successful update triggers a fresh user-details fetch, so the button bar
                // reflects the new friendship state, and then shows the server's message in a
                // snackbar.
                getData()
                (activity as MainActivity).showSnackBar(liveDataResult.result.message)
            } else {
                when (liveDataResult.errorType) {
                    -1 -> dialogOK(activity!!, resources.getString(R.string.whoops), liveDataResult.result.message)
                    400 -> dialogOK(activity!!, resources.getString(R.string.whoops), liveDataResult.result.message)
                    BaseInterface.SERVER_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    BaseInterface.NETWORK_ERROR -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.network_error))
                    BaseInterface.USER_INFO_MISSING -> dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.user_info_missing))
                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(activity!!).getData()
                        dialogOK(activity!!, resources.getString(R.string.whoops), resources.getString(R.string.server_error))
                    }
                }
            }
        })
    }

    override fun checkPreUpdateData(requestType: String) {
        dialogProgress(activity!!).show()
        dialogProgress(activity!!).show()
    }

    override fun onPostUpdateData(requestType: String) {
        dialogProgress(activity!!).dismiss()
    }

    /**
     * When this fragment was opened with a target and a non-zero request code, that target gets
     * RESULT_OK with an empty Intent as this fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Ignores the request code, result and data. It always re-locks the drawer, re-hides the
     * header and re-runs initView, which rebinds listeners and reloads the profile.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        initView()
    }

    /**
     * Multiplies by the display density. For example, 150 dp at density 2.0 gives 300f. It needs
     * an attached activity.
     */
    fun dpToPixels(dp: Int): Float {
        return dp * activity!!.resources.displayMetrics.density
    }

    /**
     * The three page-change callbacks come from the listener set on pIndicator in
     * setInstagramImageAdapter and take no action.
     */
    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
    }

}
