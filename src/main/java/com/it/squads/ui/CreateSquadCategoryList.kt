/*
 * Shows the squad-creation step where the user picks one activity category for a squad kept in the
 * app session, and then moves on to the location step. onCreate reads the edit flag, takes the
 * session's temporary squad and registers the LiveData observer. onViewCreated then builds the
 * header, the member avatars and the chip list, and starts the "categories-list" request. The
 * observer fills the shared category list or shows an error panel. Tapping Next writes the chosen
 * category into the squad, stores the squad back in the session and opens CreateSquadLocation over
 * this fragment. onActivityResult rebuilds the views when a screen opened from here reports back.
 */
package com.it.squads.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.adapter.AddCategoryAdapter
import com.it.squads.data.getdata.GetDataView
import com.it.squads.data.getdata.GetDataViewModel
import com.it.squads.dialog.DialogOther
import com.it.squads.dto.ResultDTO
import com.it.squads.dto.SquadDTO
import com.it.squads.dto.UserDTO
import com.it.squads.dto.UtilityDTO
import com.it.squads.roundview.RoundTextView
import com.it.squads.roundview.RoundedImageView
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities
import com.it.squads.util.BaseInterface

/**
 * Implements GetDataView, so the view model's request cycle calls back into checkPreGetData,
 * onPosGetData and the show methods here, while View.OnClickListener routes the retry, back and
 * Next taps into onClick.
 */
class CreateSquadCategoryList : BaseFragment(), View.OnClickListener, GetDataView {

    /**
     * Built in setImageAdapter over the same list object as the field below; it holds the current
     * selection that the Next check and the edit-mode restore read and write.
     */
    var mAdapter: AddCategoryAdapter?= null
    override var getDataViewModel: GetDataViewModel? = null
    /**
     * Request parameters for the categories call; getData clears them each time, so only the token
     * is sent.
     */
    override var values: HashMap<String, String> = HashMap()
    /**
     * Replaced in onCreate by the session's tempSquad; onClick fills its category and assigns it
     * back to the session.
     */
    private var squad = SquadDTO()
    /**
     * Never replaced, only cleared and refilled by setData(ResultDTO), so the adapter built over
     * it and the edit-mode loops see the same entries.
     */
    var list = ArrayList<UtilityDTO>()
    /**
     * Stays "other" until the user taps the chip named "Other", then holds that chip's id. onClick
     * compares the selection's id against it to tell a custom activity from a normal pick.
     */
    var otherCategoryId = "other"
    /**
     * Holds "yes" when the screen edits an existing squad; it turns on the category restore in
     * both setData methods and is passed on to the next step.
     */
    private var editSquad = ""

    /**
     * The order matters here: initGetData registers the observer before onViewCreated calls
     * getData, so the first result is not missed. The `!!` on tempSquad requires an earlier step
     * to have stored a squad in the session.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        bundle = arguments

        if (bundle!= null) {
            if (bundle!!.containsKey("edit_squad")) {
                this.editSquad = bundle!!.getString("edit_squad")!!
            }
        }

        // The view model is scoped to this fragment, so its LiveData lives as long as the fragment
        // does, not its view.
        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
        appSession = AppSession.getInstance(activity!!)
        utilities = Utilities.getInstance(activity!!)

        mgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mgr!!.showSoftInput(view, 0)

        squad = appSession!!.tempSquad!!
        initGetData()
    }

    /**
     * Inflates the layout that holds the avatar row, the chip list, the Next button and the shared
     * loading and error panel.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.create_squad_category, container, false)
    }

    /**
     * initView must run before getData, because the result handler calls mAdapter with `!!` and so
     * needs the adapter to exist.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try{
            super.onViewCreated(view, savedInstanceState)
            initHeader()
            initView()
            getData()
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Locks the drawer closed and hides the app header while this step is shown. It does nothing
     * when the fragment is detached, which can happen when onActivityResult calls it late.
     */
    private fun initHeader() {
        if (activity == null) {
            return
        }
        (activity as MainActivity).setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        (activity as MainActivity).setHeaderVisibility(View.GONE)
    }

    private fun initView() {
        try {
            this.view!!.findViewById<TextView>(R.id.tvRetry).setOnClickListener(this)
            this.view!!.findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
            this.view!!.findViewById<FrameLayout>(R.id.cvNext).setOnClickListener(this)
            setImageAdapter()
            setData()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Fills the member avatars and the name line from squad.userList, then restores the edited
     * squad's category if the list is loaded. The branch is chosen by member count, and each
     * branch binds the avatar views and tap targets for that count.
     */
    private fun setData(){

        try{

            val userImage = appSession!!.urls!!.userImage
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)

            // Holds image paths without the base URL, because callFullImageView passes the base to
            // the dialog separately.
            val imageList = ArrayList<String>()
            for (item in squad.userList) {
                if (item.imageList.isNotEmpty()) {
                    imageList.add(item.imageList[0].image)
                }
            }

            // One "first last" entry per member, in list order, for the captions of the
            // full-screen pager.
            val nameList = ArrayList<String>()
            for (item in squad.userList) {
                nameList.add(item.firstName + " " + item.lastName)
            }

            val name: String

            when {

                // Every branch reads the first image of each member shown; a member with no
                // images gets the default image. The first loop above skips such members, so in
                // the overflow case imageList can be shorter than nameList.
                squad.userList.size == 2 -> {

                    setSingleImage(
                        this.view!!.findViewById(R.id.rivUserTwo),
                        userImage + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.rivUserThree),
                        userImage + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.ivImage1),
                        userImage + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.ivImage3),
                        userImage + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                    )

                    // A zero height with zero weight collapses the unused third slot and the
                    // more-badge container, so only two image slots stay in the row.
                    params.weight = 0f

                    this.view!!.findViewById<RelativeLayout>(R.id.ivRLMore).layoutParams = params
                    this.view!!.findViewById<ImageView>(R.id.ivImage2).layoutParams = params

                    // With two members, rivUserTwo gets a fixed 60dp square and no start margin,
                    // so it takes the first avatar position in the constraint layout.
                    val width = activity!!.resources.getDimensionPixelOffset(R.dimen.dp60)
                    val height = activity!!.resources.getDimensionPixelOffset(R.dimen.dp60)

                    val layoutParams = ConstraintLayout.LayoutParams(width, height)
                    layoutParams.marginStart = activity!!.resources.getDimensionPixelOffset(R.dimen.dp0)

                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserTwo).visibility = View.VISIBLE
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserThree).visibility = View.VISIBLE
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserTwo).layoutParams = layoutParams

                    // Only the first member's name is left untrimmed. Two members named "ann" and
                    // "bo " give "Ann, Bo", assuming upperCaseFirst only capitalises the first
                    // letter.
                    name = Utilities.upperCaseFirst(squad.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squad.userList[1].firstName).trim()

                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserTwo).setOnClickListener {
                        gotoProfile(squad.userList[0])
                    }
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserThree).setOnClickListener {
                        gotoProfile(squad.userList[1])
                    }
                    this.view!!.findViewById<ImageView>(R.id.ivImage1).setOnClickListener {
                        gotoProfile(squad.userList[0])
                    }
                    this.view!!.findViewById<ImageView>(R.id.ivImage3).setOnClickListener {
                        gotoProfile(squad.userList[1])
                    }

                }

                // With three members, only the second image slot is collapsed, and the three round
                // avatars one, three and four are shown.
                squad.userList.size == 3 -> {

                    setSingleImage(
                        this.view!!.findViewById(R.id.rivUserOne),
                        userImage + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.rivUserThree),
                        userImage + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.rivUserFour),
                        userImage + squad.userList[2].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.ivImage1),
                        userImage + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.ivImage3),
                        userImage + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.ivImage4),
                        userImage + squad.userList[2].imageList.firstOrNull()?.image.orEmpty()
                    )

                    params.weight = 0f

                    this.view!!.findViewById<ImageView>(R.id.ivImage2).layoutParams = params

                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserOne).visibility = View.VISIBLE
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserThree).visibility = View.VISIBLE
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserFour).visibility = View.VISIBLE

                    name = Utilities.upperCaseFirst(squad.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squad.userList[1].firstName).trim() + ", " +
                            Utilities.upperCaseFirst(squad.userList[2].firstName).trim()

                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserOne).setOnClickListener {
                        gotoProfile(squad.userList[0])
                    }
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserThree).setOnClickListener {
                        gotoProfile(squad.userList[1])
                    }
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserFour).setOnClickListener {
                        gotoProfile(squad.userList[2])
                    }
                    this.view!!.findViewById<ImageView>(R.id.ivImage1).setOnClickListener {
                        gotoProfile(squad.userList[0])
                    }
                    this.view!!.findViewById<ImageView>(R.id.ivImage3).setOnClickListener {
                        gotoProfile(squad.userList[1])
                    }
                    this.view!!.findViewById<ImageView>(R.id.ivImage4).setOnClickListener {
                        gotoProfile(squad.userList[2])
                    }

                }

                // With four members, every avatar and image slot is filled, and each tap opens
                // that member's profile.
                squad.userList.size == 4 -> {

                    setSingleImage(
                        this.view!!.findViewById(R.id.rivUserOne),
                        userImage + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.rivUserTwo),
                        userImage + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.rivUserThree),
                        userImage + squad.userList[2].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.rivUserFour),
                        userImage + squad.userList[3].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.ivImage1),
                        userImage + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.ivImage2),
                        userImage + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.ivImage3),
                        userImage + squad.userList[2].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.ivImage4),
                        userImage + squad.userList[3].imageList.firstOrNull()?.image.orEmpty()
                    )

                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserOne).visibility = View.VISIBLE
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserTwo).visibility = View.VISIBLE
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserThree).visibility = View.VISIBLE
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserFour).visibility = View.VISIBLE

                    name = Utilities.upperCaseFirst(squad.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squad.userList[1].firstName).trim() + ", " +
                            Utilities.upperCaseFirst(squad.userList[2].firstName).trim() + ", " +
                            Utilities.upperCaseFirst(squad.userList[3].firstName).trim()

                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserOne).setOnClickListener {
                        gotoProfile(squad.userList[0])
                    }
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserTwo).setOnClickListener {
                        gotoProfile(squad.userList[1])
                    }
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserThree).setOnClickListener {
                        gotoProfile(squad.userList[2])
                    }
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserFour).setOnClickListener {
                        gotoProfile(squad.userList[3])
                    }
                    this.view!!.findViewById<ImageView>(R.id.ivImage1).setOnClickListener {
                        gotoProfile(squad.userList[0])
                    }
                    this.view!!.findViewById<ImageView>(R.id.ivImage2).setOnClickListener {
                        gotoProfile(squad.userList[1])
                    }
                    this.view!!.findViewById<ImageView>(R.id.ivImage3).setOnClickListener {
                        gotoProfile(squad.userList[2])
                    }
                    this.view!!.findViewById<ImageView>(R.id.ivImage4).setOnClickListener {
                        gotoProfile(squad.userList[3])
                    }

                }

                else -> {

                    setSingleImage(
                        this.view!!.findViewById(R.id.rivUserOne),
                        userImage + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.rivUserTwo),
                        userImage + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.rivUserThree),
                        userImage + squad.userList[2].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.rivUserFour),
                        userImage + squad.userList[3].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.ivImage1),
                        userImage + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.ivImage2),
                        userImage + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.ivImage3),
                        userImage + squad.userList[2].imageList.firstOrNull()?.image.orEmpty()
                    )

                    setSingleImage(
                        this.view!!.findViewById(R.id.ivImage4),
                        userImage + squad.userList[3].imageList.firstOrNull()?.image.orEmpty()
                    )

                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserOne).visibility = View.VISIBLE
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserTwo).visibility = View.VISIBLE
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserThree).visibility = View.VISIBLE
                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserFour).visibility = View.VISIBLE
                    this.view!!.findViewById<RoundTextView>(R.id.rtvMoreUser).visibility = View.VISIBLE
                    this.view!!.findViewById<RoundTextView>(R.id.rtvMoreUser).text =
                            "+ " + (squad.userList.size - 4) + "\nMore"

                    name = Utilities.upperCaseFirst(squad.userList[0].firstName) + ", " +
                            Utilities.upperCaseFirst(squad.userList[1].firstName).trim() + ", " +
                            Utilities.upperCaseFirst(squad.userList[2].firstName).trim() + ", " +
                            Utilities.upperCaseFirst(squad.userList[3].firstName).trim() + ", " +
                            "(+ " + (squad.userList.size - 4) + " More)"

                    this.view!!.findViewById<RoundTextView>(R.id.rtvMoreUser).setOnClickListener {
                        // The badge opens the pager at index 3, the fourth shown member, from
                        // which the user can swipe on through the rest.
                        callFullImageView(imageList, nameList, 3)
                    }

                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserOne).setOnClickListener {
                        callFullImageView(imageList, nameList)
                    }

                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserTwo).setOnClickListener {
                        callFullImageView(imageList, nameList, 1)
                    }

                    this.view!!.findViewById<RoundedImageView>(R.id.rivUserThree).setOnClickListener {
                        callFullImageView(imageList, nameList, 2)
                    }

                }

            }

            // If a branch throws, the catch below skips this line and the name label keeps its
            // layout text.
            this.view!!.findViewById<TextView>(R.id.tvName).text = name

            // On the first pass the list is still empty, so this only finds a match when initView
            // runs again after the categories have loaded, as it does from onActivityResult.
            if (editSquad == "yes" ) {

                // The saved category is matched by name against the loaded chips, not by id. Only
                // its first entry is compared, and the last matching chip wins.
                val category = appSession!!.tempSquad!!.category ?: return

                for (newItem in list) {
                    if (category[0].categoryName == newItem.categoryName) {
                        mAdapter!!.selectedItem = newItem
                        mAdapter!!.notifyDataSetChanged()
                    }
                }
            }

        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Opens the member's profile over this fragment. The user is serialised with Gson under
     * "json_data", and this fragment becomes the target with request code 9090, so the profile can
     * report back through onActivityResult.
     */
    private fun gotoProfile(user: UserDTO) {

        bundle = Bundle()
        fragment = UserProfile()
        bundle!!.putString("json_data", Gson().toJson(user))
        bundle!!.putString("type","other")
        fragment!!.arguments = bundle
        fragment!!.setTargetFragment(this, 9090)
        addFragmentWithoutRemove(R.id.container, fragment!!, "UserProfile")

    }

    /**
     * Opens a swipeable full-screen viewer starting at position. The default profile drawable is
     * used for missing images, and the base URL is joined in the dialog to the bare paths in
     * imgArray.
     */
    private fun callFullImageView(imgArray: ArrayList<String>, nameArray: ArrayList<String>, position:Int = 0) {

        try {
            ImageFullViewPagerDialog(
                activity!!, imgArray, position, R.drawable.img_profile_default,
                appSession!!.urls!!.userImage, nameArray
            ).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Loads the image sized to the view's measured size. The default profile drawable serves as
     * both the placeholder and the error image, so a URL that fails to load still shows an avatar.
     */
    private fun setSingleImage(imageView: ImageView, url: String) {
        try {
            Glide.with(activity!!).load(url).override(imageView.measuredWidth,imageView.measuredHeight)
                .error(R.drawable.img_profile_default).placeholder(R.drawable.img_profile_default)
                .into(imageView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Creates the chip list, with chips wrapping into rows, aligned to the top and centred within
     * each row. It wires the tap handling that sets the adapter's selection.
     */
    private fun setImageAdapter() {
        try {

            val manager = ChipsLayoutManager.newBuilder(context)
                .setChildGravity(Gravity.TOP)
                .setScrollingEnabled(true)
                .setGravityResolver { Gravity.CENTER }
                .build()

            // The adapter is rebuilt every time initView runs, but it is always given the same
            // list field, so categories that are already loaded are not fetched again.
            mAdapter = AddCategoryAdapter(activity!!, list)

            mAdapter!!.setOnClickCallback(object : OnClickListenerApp.OnClickCallback {
                override fun onClicked(v: View, position: Int) {
                    try{

                        // The entry is read from the adapter's own list and cast, so the adapter
                        // is expected to hold UtilityDTO items.
                        val item = mAdapter!!.list[position] as UtilityDTO

                        // This test is case-sensitive, while the Next check compares "other"
                        // without regard to case.
                        if (item.categoryName == "Other") {

                            otherCategoryId = item.id

                            mAdapter!!.selectedItem = item
                            mAdapter!!.notifyDataSetChanged()

                            // Asks for a custom activity name. onYes renames the tapped entry in
                            // place and submits at once, and onNo clears the selection.
                            DialogOther(activity!!,object : DialogOther.OnDialogOtherListener {
                                override fun onYes(value: String) {

                                    // The id is reset to the remembered "Other" id, so the Next
                                    // check still recognises this entry as the custom choice once
                                    // its name has changed.
                                    item.id = otherCategoryId
                                    item.categoryName = Utilities.upperCaseFirst(value)

                                    mAdapter!!.selectedItem = item

                                    // Submits straight away, so the user does not have to tap Next
                                    // after typing. The refresh below runs after navigation has
                                    // begun.
                                    view!!.findViewById<FrameLayout>(R.id.cvNext).performClick()

                                    mAdapter!!.notifyDataSetChanged()

                                }

                                override fun onNo() {

                                    // A new empty item replaces the selection, so the "Other"
                                    // chip in the list keeps its name and id. The Next check then
                                    // sees an empty id and asks for a pick.
                                    val selectedItem = UtilityDTO()
                                    selectedItem.id = ""
                                    selectedItem.categoryName = ""
                                    selectedItem.image = ""

                                    mAdapter!!.selectedItem = selectedItem

                                    // The code unchecks the last chip, treating it as the "Other"
                                    // entry, and redraws only that position.
                                    list[list.lastIndex].isChecked = false
                                    mAdapter!!.notifyItemChanged(list.lastIndex)
                                }

                            }).show()

                        }else{

                            mAdapter!!.selectedItem = item
                            mAdapter!!.notifyDataSetChanged()

                        }

                    }catch (ex:Exception){
                        // Redraws the list if handling the tap failed, so the chips show the
                        // adapter's current state.
                        mAdapter!!.notifyDataSetChanged()
                        ex.printStackTrace()
                    }

                }
            })

            view!!.findViewById<RecyclerView>(R.id.rvList).layoutManager = manager
            view!!.findViewById<RecyclerView>(R.id.rvList).adapter = mAdapter

        } catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Sends the "categories-list" request with the session token. Extra arguments go straight
     * through to fetchData, and the answer arrives in the observer set up in initGetData.
     */
    override fun getData(vararg data: String) {
        values.clear()
        // The `!!` requires a logged-in user in the session.
        values["token"] = appSession!!.user!!.token
        // Shows the progress dialog before the request starts; onPosGetData runs first for every
        // result.
        checkPreGetData("categories-list")
        getDataViewModel!!.fetchData(
            values, appSession!!
            , utilities!!, "categories-list", *data)
    }

    /**
     * The fragment is the lifecycle owner, not its view, because this runs in onCreate before any
     * view exists. Results then reach the handler only while the fragment is at least started.
     */
    override fun initGetData() {

        getDataViewModel!!.successData.observe(this, Observer { liveDataResult ->

            onPosGetData(liveDataResult!!.requestType)

            if (liveDataResult.isSuccess) {

                // Calls the ResultDTO overload, which fills the chips. The no-argument overload
                // above handles the avatars.
                setData(liveDataResult.result)

            } else {

                // A 400 shows a message with no retry. Network, -1 and server errors show a retry
                // that calls getData again, and missing user info or a missing base URL open a
                // dialog. Any other code only dismisses the progress dialog.
                when (liveDataResult.errorType) {

                    400 -> {
                        showMessage(
                            getString(R.string.whoops),
                            liveDataResult.message, R.drawable.no_record_found
                        )
                    }

                    BaseInterface.NETWORK_ERROR -> {
                        showError(
                            getString(R.string.no_internet_connection),
                            resources.getString(R.string.network_error),
                            R.drawable.no_internet_connection, getString(R.string.try_again)

                        )
                    }

                    -1 -> {
                        showError(
                            getString(R.string.whoops),
                            getString(R.string.server_error),
                            R.drawable.something_went_wrong, getString(R.string.try_again)
                        )
                    }

                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(activity!!, resources.getString(R.string.whoops),
                            resources.getString(R.string.user_info_missing))
                    }

                    BaseInterface.BASE_URL_MISSING -> {
                        // Starts fetching the base URL again, so that a later retry can find it,
                        // and tells the user that the request failed.
                        BaseUrlTask(activity!!).getData()
                        dialogOK(activity!!, resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error))
                    }

                    BaseInterface.SERVER_ERROR -> {
                        showError(
                            getString(R.string.whoops),
                            resources.getString(R.string.server_error),
                            R.drawable.something_went_wrong, getString(R.string.try_again)
                        )
                    }

                }

            }

        })

    }

    /**
     * Shows the shared message panel with only the loading row, hiding the error image, texts and
     * retry.
     */
    override fun showProgress() {

        view!!.findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.llLoading).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(R.id.ivErrorImage).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tvMessage).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tvRetry).visibility = View.GONE

    }

    /**
     * Fills the shared panel with an error and a retry label. The retry view is the tvRetry that
     * onClick answers with getData.
     */
    override fun showError(title: String, message: String, image: Int, action: String) {
        view!!.findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        view!!.findViewById<TextView>(R.id.tvTitle).text = title
        view!!.findViewById<TextView>(R.id.tvMessage).text = message
        view!!.findViewById<TextView>(R.id.tvRetry).text = action
        view!!.findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tvRetry).visibility = View.VISIBLE
    }

    /**
     * Like showError, but with the retry hidden, used for a 400 answer where repeating the request
     * is not offered.
     */
    override fun showMessage(title: String, message: String, image: Int) {
        view!!.findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        view!!.findViewById<TextView>(R.id.tvTitle).text = title
        view!!.findViewById<TextView>(R.id.tvMessage).text = message
        view!!.findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tvRetry).visibility = View.GONE
    }

    /**
     * requestType is ignored. Each call shows the progress dialog returned by the base class.
     */
    override fun checkPreGetData(requestType: String) {
        val dialog = dialogProgress(activity!!)
        dialog.show()
    }

    override fun onPosGetData(requestType: String) {
        val dialog = dialogProgress(activity!!)
        dialog.dismiss()
    }

    /**
     * Replaces the chips with the server's categories and hides the message panel. An empty result
     * returns early, leaving the old list and whatever the panel showed.
     */
    private fun setData(resultDto:ResultDTO){
        try{

            if (resultDto.list.isEmpty()) {
                return
            }

            this@CreateSquadCategoryList.list.clear()
            // The cast to ArrayList<UtilityDTO> is unchecked, so the result's entries are taken to
            // be categories.
            this@CreateSquadCategoryList.list.addAll(resultDto.list as ArrayList<UtilityDTO>)
            mAdapter!!.notifyDataSetChanged()
            view!!.findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE

            // Restores the edited squad's category now that the chips exist, using the same name
            // match as setData().
            if (editSquad == "yes") {

                val category = appSession!!.tempSquad!!.category ?: return

                for (newItem in list) {
                    if (category[0].categoryName == newItem.categoryName) {
                        mAdapter!!.selectedItem = newItem
                        mAdapter!!.notifyDataSetChanged()
                    }
                }

            }
            
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Finds each view by id and compares it with the tapped view, so only the retry, back and Next
     * views act.
     */
    override fun onClick(v: View) {

        if (v == this.view!!.findViewById<TextView>(R.id.tvRetry)) {

            getData()

        } else if (v == this.view!!.findViewById<ImageView>(R.id.ivBack)) {

            activity!!.onBackPressed()

        } else if (v == this.view!!.findViewById<FrameLayout>(R.id.cvNext)) {

            // The selection is the custom "Other" entry. It goes through only if the user typed a
            // name different from "Other".
            if (mAdapter!!.selectedItem.id == otherCategoryId) {

                // "Other" still carries its default name, so no custom activity was entered
                if (mAdapter!!.selectedItem.categoryName.toLowerCase() == "Other".toLowerCase()) {
                    Toast.makeText(activity!!,"Oh no! We know you’re excited, but you need to pick " +
                            "an activity first.",Toast.LENGTH_SHORT).show()
                    return
                } else {
                    // A copy with the id cleared is stored, so the category carries only the typed
                    // name, not the id of the generic "Other" entry, and the list entry keeps it.
                    mAdapter!!.selectedItem = Gson().fromJson(Gson().toJson(mAdapter!!.selectedItem), UtilityDTO::class.java).apply { id = "" }
                }

            } else if (mAdapter!!.selectedItem.id.isEmpty()) {

                Toast.makeText(activity!!,"Oh no! We know you’re excited, but you need to pick " +
                        "an activity first.",Toast.LENGTH_SHORT).show()

                return
            }

            // The squad keeps exactly one category, which replaces any earlier pick, for example
            // one loaded for editing.
            squad.category.clear()
            squad.category.add(mAdapter!!.selectedItem)

            // The squad is written back to the session, where the following steps read it.
            appSession!!.tempSquad = squad

            fragment = CreateSquadLocation()
            bundle = Bundle()
            // Passes on edit mode as "yes" whenever a flag was received, so the location step also
            // edits rather than creates.
            if (editSquad.isNotEmpty()) {
                bundle!!.putString("edit_squad", "yes")
            }
            fragment!!.arguments = bundle

            // Sets this fragment as the target with code 9090, so the location step can report
            // back through onActivityResult.
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "CreateSquadLocation")
        }

    }

    /**
     * When this fragment was itself opened with a target, destruction reports RESULT_OK with an
     * empty Intent, so the previous step can restore its header and views.
     */
    override fun onDestroy() {
        super.onDestroy()

        try {

            // Runs only if a target was set with a non-zero request code; without one there is no
            // screen to notify.
            if (targetFragment != null && targetRequestCode != 0) {

                targetFragment!!.onActivityResult(
                    targetRequestCode,
                    Activity.RESULT_OK,
                    Intent()
                )

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Runs when a screen opened from here reports back. It locks and hides the header again and
     * rebuilds the listeners, adapter and avatars, and in edit mode this also restores the
     * category now that the list is loaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        initHeader()
        initView()

    }

}
