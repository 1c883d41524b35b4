/*
 * Shows one squad's details screen inside MainActivity. It first draws the squad passed as JSON in
 * the arguments, then fetches a fresh copy from the server and draws it again. onCreate parses the
 * arguments and binds observers to the two view models' LiveData. onViewCreated sets up the header
 * and click listeners, and callGetData picks a request type from type and notificationType.
 * Fetched data comes back through the GetDataViewModel observer into squad and setData, while
 * like, leave and unmatch go through UpdateDataViewModel, whose success sets isUpdate and pops the
 * screen. On destroy the fragment reports to its target fragment, and results from child screens
 * rebuild the header and controls through onActivityResult.
 */
package com.it.squads.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.google.android.libraries.places.api.Places
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.it.squads.BaseFragment
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.chat.SingleChat
import com.it.squads.data.getdata.GetDataView
import com.it.squads.data.getdata.GetDataViewModel
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.data.updatedata.UpdateDataView
import com.it.squads.data.updatedata.UpdateDataViewModel
import com.it.squads.dialog.DialogConfirm
import com.it.squads.dialog.DialogProgress
import com.it.squads.dialog.DialogSquadsCreated
import com.it.squads.dto.ChatDTO
import com.it.squads.dto.SquadDTO
import com.it.squads.dto.UserDTO
import com.it.squads.roundview.RoundTextView
import com.it.squads.roundview.RoundedImageView
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.AppSession
import com.it.squads.util.ClickableSpanApp
import com.it.squads.util.Utilities
import com.it.squads.view.ReadMoreTextView
import com.it.squads.view.RippleBackground
import com.it.squads.util.BaseInterface

/**
 * Implements UpdateDataView and GetDataView, so the override fields and the check/on hooks below
 * are this screen's side of those contracts. Every control registered in initView sends its clicks
 * to the single onClick.
 */
class SquadDetails : BaseFragment(), View.OnClickListener, UpdateDataView, GetDataView {
    /**
     * Starts empty. onCreate replaces it with the JSON from the "json_data" argument, and each
     * successful fetch replaces it again. Its id is what getData sends, so the arguments must
     * carry it before the first fetch.
     */
    var squad = SquadDTO()
    /**
     * Source screen key from the "type" argument. It picks the request type in callGetData, the
     * extra buttons in initView, how the like button acts and which chat type is sent.
     */
    var type = ""
    /**
     * Read from "notification_type". callGetData looks at it only when type is "notification", but
     * setData and the chat branch check it for "match" whatever type is.
     */
    var notificationType = ""

    /**
     * Parameters for fetches. getData clears and refills it every time, so it only holds the token
     * and _id of the latest request.
     */
    override var values = HashMap<String, String>()
    /**
     * Parameters for updates. Each action clears it first, so keys from an earlier action
     * (squad_id versus _id) never leak into the next one.
     */
    override val upValues = HashMap<String, String>()

    /**
     * Created in onCreate and non-null after that, which every later !! on it relies on.
     */
    override var updateDataViewModel: UpdateDataViewModel? = null

    /**
     * Created in onCreate together with the update model; initGetData and getData dereference it
     * with !!.
     */
    override var getDataViewModel: GetDataViewModel? = null

    /**
     * Set only when an update request succeeds. onDestroy adds it as the "update" extra in the
     * result sent to the target fragment.
     */
    var isUpdate = false
    /**
     * From the "from" argument. When true, the drawer toggle replaces the back arrow, and the
     * second toggle is shown over the loading, error and message panels.
     */
    private var isFromNavigation = false

    /**
     * Reads the arguments before any view exists. getString(...)!! throws if a key is present but
     * not a String, because Bundle returns null for a wrong type. The observers are registered
     * here with the fragment as lifecycle owner. LiveData only delivers to them while the fragment
     * is started, which comes after onViewCreated, so requireView works inside them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = arguments
        if (bundle != null) {
            if (bundle!!.containsKey("type")) {
                type = bundle!!.getString("type")!!
            }
            if (bundle!!.containsKey("notification_type")) {
                notificationType = bundle!!.getString("notification_type")!!
            }
            if (bundle!!.containsKey("from")) {
                isFromNavigation = bundle!!.getBoolean("from")
            }
            if (bundle!!.containsKey("json_data")) {
                val jsonData = bundle!!.getString("json_data")
                if (jsonData != null) {
                    // TypeToken gives Gson SquadDTO as a runtime type, and fromJson builds a new
                    // object that replaces the empty default.
                    val typeToken = object : TypeToken<SquadDTO>() {}.type
                    squad = Gson().fromJson(jsonData, typeToken)
                }
            }
        }
        // ViewModelProviders.of(this) scopes both models to this fragment's ViewModelStore.
        updateDataViewModel = ViewModelProviders.of(this).get(UpdateDataViewModel::class.java)
        getDataViewModel = ViewModelProviders.of(this).get(GetDataViewModel::class.java)
        // The session and utilities singletons are looked up here and passed into every view model
        // call below.
        appSession = AppSession.getInstance(requireActivity())
        utilities = Utilities.getInstance(requireActivity())

        mgr = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mgr!!.showSoftInput(view, 0)
        // Both observers must be registered before onViewCreated starts the first fetch, so their
        // results are not missed.
        initUpdateData()
        initGetData()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.squad_details, container, false)
    }

    /**
     * The order matters. initHeader and initView need the inflated view, initView draws the squad
     * from the arguments, and callGetData then fetches the server copy that replaces it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initHeader()
        initView()
        callGetData()
    }

    /**
     * Maps the source screen to a request type. For example, type "notification" with
     * notificationType "match" gives "my-match-squad-details", and an unknown type gives
     * "squad-details".
     */
    fun callGetData() {
        // Any exception while starting the request is only logged, for example a missing session
        // user in getData. The screen keeps whatever initView drew.
        try {
            var requestType = "squad-details"
            requestType = if (type == "my-squads-list") {
                "my-squad-details"
            } else if (type == "my-match-squads-list") {
                "my-match-squad-details"
            } else if (type == "notification") {
                if (notificationType == "my_squad") {
                    "my-squad-details"
                } else if (notificationType == "match") {
                    "my-match-squad-details"
                } else {
                    "squad-details"
                }
            } else {
                "squad-details"
            }
            // getData sends the token and squad id with this request type. The reply arrives in
            // the observer set up in initGetData.
            getData(requestType)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Initialize Places.
        if (!Places.isInitialized()) {
            // Places is process-wide, so the guard lets only the first attaching screen initialize
            // it. The API key comes from the string resources.
            Places.initialize(requireActivity(), getString(R.string.google_api_key))
            Places.createClient(requireActivity())
        }
    }

    /**
     * Called from onViewCreated and again from onActivityResult, so it restores the header after a
     * child screen has changed it. It returns early when detached because requireActivity would
     * throw.
     */
    private fun initHeader() {
        if (activity == null) {
            return
        }
        val mainActivity = requireActivity() as MainActivity
        // The drawer is locked closed and the activity header hidden because this layout carries
        // its own toggle and back buttons.
        mainActivity.setDrawerLayoutLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        mainActivity.setHeaderVisibility(View.GONE)

        // Exactly one of the toggle and the back arrow is visible: the toggle when opened from
        // navigation, the back arrow otherwise.
        if (isFromNavigation) {
            requireView().findViewById<ImageView>(R.id.ivToogle).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivBack).visibility = View.GONE

        } else {
            requireView().findViewById<ImageView>(R.id.ivToogle).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
        }
    }

    /**
     * Every control here sends its clicks to onClick, which tells them apart by view identity.
     * Later calls simply replace the listeners set by earlier ones.
     */
    private fun initView() {
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivBackNotification).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivToogle).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivToogle1).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvLocation).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.cvStartSwipping).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvRetry).setOnClickListener(this)
        requireView().findViewById<View>(R.id.ivLike).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.cvChat).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvLeaveSquad).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cvUnmatchSquad).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivEditSquad).setOnClickListener(this)
        // Extras by source. "search" shows the like button, "squad_location" shows start-swiping
        // plus a dialog, and "my-squads-list" shows leave. setData, run just below, can still
        // change these visibilities.
        when (type) {
            "search" -> requireView().findViewById<ImageView>(R.id.ivLike).visibility = View.VISIBLE
            "squad_location" -> {
                requireView().findViewById<TextView>(R.id.cvStartSwipping).visibility = View.VISIBLE
                // The dialog is built on every call of initView, including the call made by
                // onActivityResult. Its keep-swapping action clicks the start-swiping button,
                // which onClick turns into a switch to Search. Its chat action does nothing.
                DialogSquadsCreated(
                    requireActivity(),
                    object : DialogSquadsCreated.OnDialogListener {
                        override fun onKeepSwapping() {
                            requireView().findViewById<TextView>(R.id.cvStartSwipping).performClick()
                        }

                        override fun onChat() {
                        }
                    },
                    squad,
                    appSession!!.urls!!
                ).show()
            }
            "my-squads-list" -> requireView().findViewById<CardView>(R.id.cvLeaveSquad).visibility =
                View.VISIBLE
        }
        // Drawing errors are swallowed here, so the fetch that onViewCreated starts next still
        // runs, and a successful result draws the screen again.
        try {
            setData()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Draws the whole squad. It expects appSession.urls and user to be set, and at least two
     * users; a member without images gets the default image. A shorter list throws and leaves the
     * screen half drawn.
     */
    private fun setData() {
        // Showing the main content and hiding the message panel undoes whatever showProgress,
        // showError or showMessage displayed. ivToogle1 belongs to those panels, so it is hidden
        // as well.
        requireView().findViewById<CoordinatorLayout>(R.id.clMain).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivToogle1).visibility = View.GONE

        // Match screens take the description and location from the first squadDetails entry,
        // overwriting the squad's own fields. An empty squadDetails throws here. The unmatch
        // button appears only in this case.
        if (notificationType == "match" || type == "my-match-squads-list") {
            squad.description = squad.squadDetails[0].description
            squad.squadsLocation = squad.squadDetails[0].squadsLocation
            requireView().findViewById<CardView>(R.id.cvUnmatchSquad).visibility = View.VISIBLE
        }


        // Each member image URL is this base followed by the first image's file name. A member
        // without images gets the bare base, because orEmpty turns the missing name into "".
        val imageBasePath = appSession!!.urls!!.userImage
        // With height 0 and, below, weight 0, a LinearLayout child takes no height. The same
        // params object is reused for every slot that the current member count does not need.
        val lParam = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0
        )
        // The launcher icon serves as both placeholder and error image for the category icon.
        val singleImageRound = R.mipmap.ic_launcher_round
        // Category text and icon are set only when the squad has at least one category; otherwise
        // the layout's defaults stay.
        if (squad.category.size > 0) {
            requireView().findViewById<TextView>(R.id.tvCategory).text =
                Utilities.upperCaseFirst(squad.category[0].categoryName)
            // The requested size is the whole root view's measured size, not the icon's own size.
            Glide.with(requireActivity()).load(
                appSession!!.urls!!.category + squad.category[0].image
            ).override(requireView().measuredWidth, requireView().measuredHeight)
                .error(singleImageRound).placeholder(singleImageRound)
                .into(requireView().findViewById<RoundedImageView>(R.id.ivCategory))
        }
        requireView().findViewById<TextView>(R.id.tvLocation).text =
            Utilities.upperCaseFirst(squad.squadsLocation)
        // A null or empty description shows "N/A" instead.
        if (squad.description != null && squad.description!!.isNotEmpty()) {
            requireView().findViewById<ReadMoreTextView>(R.id.tvAbout)
                .text = Utilities.upperCaseFirst(squad.description)
        } else {
            requireView().findViewById<ReadMoreTextView>(R.id.tvAbout).text = "N/A"
        }
        // These three lists feed the full-screen pager behind the "+ More" badge. nameList and
        // userList keep one entry per member, in squad order.
        val urls = ArrayList<String>()
        for (userDTO in squad.userList) {
            if (userDTO.imageList.isNotEmpty()) {
                urls.add(userDTO.imageList[0].image)
            }
        }
        val nameList = ArrayList<String>()
        for (userDTO in squad.userList) {
            nameList.add(userDTO.firstName + " " + userDTO.lastName)
        }
        val userList = ArrayList<UserDTO>()
        for (userDTO in squad.userList) {
            userList.add(userDTO)
        }
        // An expired squad loses leave and start-swiping, but its like and chat buttons keep the
        // visibility they already had. A live squad shows like, chat and leave only when the
        // matching server flag is "yes".
        if (squad.expireStatus == "yes") {
            requireView().findViewById<View>(R.id.cvLeaveSquad).visibility = View.GONE
            requireView().findViewById<View>(R.id.cvStartSwipping).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.ivLike).visibility =
                if (squad.likeSquadStatus == "yes") View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.cvChat).visibility =
                if (squad.chatStatus == "yes") View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.cvLeaveSquad).visibility =
                if (squad.leaveStatus == "yes") View.VISIBLE else View.GONE
        }
        val name: String
        // Slots depend on the member count. Three members use round avatars one, three and four
        // and tiles 1, 3 and 4, with tile 2 collapsed. Four members fill every avatar and tile.
        // Two members use avatars two and three and tiles 1 and 3. Any other count uses the first
        // four members and adds the "+ N More" badge.
        when (squad.userList.size) {
            3 -> {
                setSingleImage(
                    requireView().findViewById(R.id.rivUserOne),
                    imageBasePath + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.rivUserThree),
                    imageBasePath + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.rivUserFour),
                    imageBasePath + squad.userList[2].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.ivImage1),
                    imageBasePath + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.ivImage3),
                    imageBasePath + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.ivImage4),
                    imageBasePath + squad.userList[2].imageList.firstOrNull()?.image.orEmpty()
                )
                // Tile 2 gets no height in the three-member layout.
                lParam.weight = 0.0f
                requireView().findViewById<ImageView>(R.id.ivImage2).layoutParams = lParam
                requireView().findViewById<RoundedImageView>(R.id.rivUserOne).visibility =
                    View.VISIBLE
                requireView().findViewById<RoundedImageView>(R.id.rivUserThree).visibility =
                    View.VISIBLE
                requireView().findViewById<RoundedImageView>(R.id.rivUserFour).visibility =
                    View.VISIBLE
                requireView().findViewById<RoundedImageView>(R.id.rivUserOne).setOnClickListener {
                    gotoProfile(
                        squad.userList[0]
                    )
                }
                requireView().findViewById<RoundedImageView>(R.id.rivUserThree)
                    .setOnClickListener { gotoProfile(squad.userList[1]) }
                requireView().findViewById<RoundedImageView>(R.id.rivUserFour)
                    .setOnClickListener { gotoProfile(squad.userList[2]) }
                requireView().findViewById<ImageView>(R.id.ivImage1)
                    .setOnClickListener { gotoProfile(squad.userList[0]) }
                requireView().findViewById<ImageView>(R.id.ivImage3)
                    .setOnClickListener { gotoProfile(squad.userList[1]) }
                requireView().findViewById<ImageView>(R.id.ivImage4)
                    .setOnClickListener { gotoProfile(squad.userList[2]) }
                // The name line joins capitalized, trimmed first names with ", ", giving for
                // example "A, B, C".
                name =
                    Utilities.upperCaseFirst(squad.userList[0].firstName).trim() + ", " + Utilities.upperCaseFirst(
                        squad.userList[1].firstName
                    ).trim() + ", " + Utilities.upperCaseFirst(squad.userList[2].firstName)
                        .trim()
            }
            4 -> {
                setSingleImage(
                    requireView().findViewById(R.id.rivUserOne),
                    imageBasePath + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.rivUserTwo),
                    imageBasePath + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.rivUserThree),
                    imageBasePath + squad.userList[2].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.rivUserFour),
                    imageBasePath + squad.userList[3].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.ivImage1),
                    imageBasePath + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.ivImage2),
                    imageBasePath + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.ivImage3),
                    imageBasePath + squad.userList[2].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.ivImage4),
                    imageBasePath + squad.userList[3].imageList.firstOrNull()?.image.orEmpty()
                )
                requireView().findViewById<RoundedImageView>(R.id.rivUserOne).visibility =
                    View.VISIBLE
                requireView().findViewById<RoundedImageView>(R.id.rivUserTwo).visibility =
                    View.VISIBLE
                requireView().findViewById<RoundedImageView>(R.id.rivUserThree).visibility =
                    View.VISIBLE
                requireView().findViewById<RoundedImageView>(R.id.rivUserFour).visibility =
                    View.VISIBLE
                requireView().findViewById<RoundedImageView>(R.id.rivUserOne).setOnClickListener {
                    gotoProfile(
                        squad.userList[0]
                    )
                }
                requireView().findViewById<RoundedImageView>(R.id.rivUserTwo).setOnClickListener {
                    gotoProfile(
                        squad.userList[1]
                    )
                }
                requireView().findViewById<RoundedImageView>(R.id.rivUserThree)
                    .setOnClickListener { gotoProfile(squad.userList[2]) }
                requireView().findViewById<RoundedImageView>(R.id.rivUserFour)
                    .setOnClickListener { gotoProfile(squad.userList[3]) }
                requireView().findViewById<ImageView>(R.id.ivImage1)
                    .setOnClickListener { gotoProfile(squad.userList[0]) }
                requireView().findViewById<ImageView>(R.id.ivImage2)
                    .setOnClickListener { gotoProfile(squad.userList[1]) }
                requireView().findViewById<ImageView>(R.id.ivImage3)
                    .setOnClickListener { gotoProfile(squad.userList[2]) }
                requireView().findViewById<ImageView>(R.id.ivImage4)
                    .setOnClickListener { gotoProfile(squad.userList[3]) }
                name =
                    Utilities.upperCaseFirst(squad.userList[0].firstName).trim() + ", " + Utilities.upperCaseFirst(
                        squad.userList[1].firstName
                    ).trim() + ", " + Utilities.upperCaseFirst(squad.userList[2].firstName)
                        .trim() + ", " + Utilities.upperCaseFirst(squad.userList[3].firstName)
                        .trim()
            }
            // Two members: tile 2 and the ivRLMore block both collapse, leaving two tiles.
            2 -> {
                setSingleImage(
                    requireView().findViewById(R.id.rivUserTwo),
                    imageBasePath + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.rivUserThree),
                    imageBasePath + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.ivImage1),
                    imageBasePath + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.ivImage3),
                    imageBasePath + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                )
                lParam.weight = 0.0f
                requireView().findViewById<ImageView>(R.id.ivImage2).layoutParams = lParam
                requireView().findViewById<RelativeLayout>(R.id.ivRLMore).layoutParams = lParam
                // Avatar two becomes a dp60 square with start margin dp0. Fresh ConstraintLayout
                // params carry no constraints, so any constraints the layout gave it are replaced
                // along with its size.
                val params = ConstraintLayout.LayoutParams(
                    requireActivity().resources.getDimensionPixelOffset(R.dimen.dp60),
                    requireActivity().resources.getDimensionPixelOffset(R.dimen.dp60)
                )
                params.marginStart = requireActivity().resources.getDimensionPixelOffset(R.dimen.dp0)
                requireView().findViewById<RoundedImageView>(R.id.rivUserTwo).visibility =
                    View.VISIBLE
                requireView().findViewById<RoundedImageView>(R.id.rivUserThree).visibility =
                    View.VISIBLE
                requireView().findViewById<RoundedImageView>(R.id.rivUserTwo).layoutParams = params
                requireView().findViewById<RoundedImageView>(R.id.rivUserTwo).setOnClickListener {
                    gotoProfile(
                        squad.userList[0]
                    )
                }
                requireView().findViewById<RoundedImageView>(R.id.rivUserThree)
                    .setOnClickListener { gotoProfile(squad.userList[1]) }
                requireView().findViewById<ImageView>(R.id.ivImage1)
                    .setOnClickListener { gotoProfile(squad.userList[0]) }
                requireView().findViewById<ImageView>(R.id.ivImage3)
                    .setOnClickListener { gotoProfile(squad.userList[1]) }
                name =
                    Utilities.upperCaseFirst(squad.userList[0].firstName).trim() + ", " + Utilities.upperCaseFirst(
                        squad.userList[1].firstName
                    ).trim()
            }
            else -> {
                // Counts of five or more show the first four members plus a badge. For example,
                // six members give the badge "+ 2\nMore" and a name line ending in ", (+ 2 More)".
                setSingleImage(
                    requireView().findViewById(R.id.rivUserOne),
                    imageBasePath + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.rivUserTwo),
                    imageBasePath + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.rivUserThree),
                    imageBasePath + squad.userList[2].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.rivUserFour),
                    imageBasePath + squad.userList[3].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.ivImage1),
                    imageBasePath + squad.userList[0].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.ivImage2),
                    imageBasePath + squad.userList[1].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.ivImage3),
                    imageBasePath + squad.userList[2].imageList.firstOrNull()?.image.orEmpty()
                )
                setSingleImage(
                    requireView().findViewById(R.id.ivImage4),
                    imageBasePath + squad.userList[3].imageList.firstOrNull()?.image.orEmpty()
                )
                requireView().findViewById<RoundedImageView>(R.id.rivUserOne).visibility =
                    View.VISIBLE
                requireView().findViewById<RoundedImageView>(R.id.rivUserTwo).visibility =
                    View.VISIBLE
                requireView().findViewById<RoundedImageView>(R.id.rivUserThree).visibility =
                    View.VISIBLE
                requireView().findViewById<RoundedImageView>(R.id.rivUserFour).visibility =
                    View.VISIBLE
                requireView().findViewById<RoundTextView>(R.id.rtvMoreUser).visibility =
                    View.VISIBLE
                // The badge shows how many members are not among the four drawn: userList.size
                // minus 4.
                requireView().findViewById<RoundTextView>(R.id.rtvMoreUser).text =
                    "+ " + (squad.userList.size - 4) + "\nMore"
                requireView().findViewById<ImageView>(R.id.ivImage1)
                    .setOnClickListener { gotoProfile(squad.userList[0]) }
                requireView().findViewById<ImageView>(R.id.ivImage2)
                    .setOnClickListener { gotoProfile(squad.userList[1]) }
                requireView().findViewById<ImageView>(R.id.ivImage3)
                    .setOnClickListener { gotoProfile(squad.userList[2]) }
                requireView().findViewById<ImageView>(R.id.ivImage4)
                    .setOnClickListener { gotoProfile(squad.userList[3]) }
                // The badge opens the pager at position 3, the fourth entry in urls.
                requireView().findViewById<RoundTextView>(R.id.rtvMoreUser)
                    .setOnClickListener { callFullImageView(urls, nameList, userList, 3) }
                requireView().findViewById<RoundedImageView>(R.id.rivUserOne)
                    .setOnClickListener { gotoProfile(squad.userList[0]) }
                requireView().findViewById<RoundedImageView>(R.id.rivUserTwo)
                    .setOnClickListener { gotoProfile(squad.userList[1]) }
                requireView().findViewById<RoundedImageView>(R.id.rivUserThree)
                    .setOnClickListener { gotoProfile(squad.userList[2]) }
                // Same joining as the other cases, with the count of remaining members appended in
                // parentheses.
                name =
                    Utilities.upperCaseFirst(squad.userList[0].firstName).trim() + ", " + Utilities.upperCaseFirst(
                        squad.userList[1].firstName
                    ).trim() + ", " + Utilities.upperCaseFirst(squad.userList[2].firstName)
                        .trim() + ", " + Utilities.upperCaseFirst(squad.userList[3].firstName)
                        .trim() + ", " + "(+ " + (squad.userList.size - 4) + " More)"
            }
        }
        requireView().findViewById<TextView>(R.id.tvName).text = name
        // The edit button is shown only to the squad owner, that is, when the squad's userId
        // equals the logged-in user's id. A missing session user throws here.
        if (squad.userId == appSession!!.user!!.id) {
            requireView().findViewById<ImageView>(R.id.ivEditSquad).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.ivEditSquad).visibility = View.GONE
        }
    }

    /**
     * Opens the member's profile on top of this screen, passing the user as JSON with type
     * "other". This fragment becomes the target with request code 9090. The profile is added
     * without removing this screen, which stays in the container underneath.
     */
    private fun gotoProfile(userDTO: UserDTO) {
        bundle = Bundle()
        fragment = UserProfile()
        bundle!!.putString("json_data", Gson().toJson(userDTO))
        bundle!!.putString("type", "other")
        fragment!!.arguments = bundle
        fragment!!.setTargetFragment(this, 9090)
        addFragmentWithoutRemove(R.id.container, fragment!!, "UserProfile")
    }

    /**
     * Loads the image at the view's own measured size, with the default profile drawable as both
     * placeholder and error image. Exceptions, such as requireActivity on a detached fragment, are
     * only logged.
     */
    @Suppress("SameParameterValue")
    private fun setSingleImage(view: ImageView, imagePath: String) {
        try {
            Glide.with(requireActivity()).load(imagePath)
                .override(view.measuredWidth, view.measuredHeight)
                .error(R.drawable.img_profile_default)
                .placeholder(R.drawable.img_profile_default).into(view)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens a full-screen image pager over urls, starting at position, with the names and users
     * alongside. Tapping a user in the pager goes through the same gotoProfile as the tiles do.
     */
    private fun callFullImageView(
        urls: ArrayList<String>,
        nameList: ArrayList<String>,
        userList: ArrayList<UserDTO>,
        position: Int = 0
    ) {
        try {
            ImageFullViewPagerDialog(
                requireActivity(),
                urls,
                position,
                R.drawable.img_profile_default,
                appSession!!.urls!!.userImage,
                nameList,
                userList,
                object : ImageFullViewPagerDialog.Listener {
                    override fun onClick(user: UserDTO) {
                        gotoProfile(user)
                    }
                }).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each candidate view is looked up by id and compared with v by identity. The first match
     * wins, and clicks on views not listed here do nothing.
     */
    override fun onClick(v: View?) {
        if (v == requireView().findViewById<ImageView>(R.id.ivBack) || v == requireView().findViewById<ImageView>(
                R.id.ivBackNotification
            )
        ) {
            requireActivity().onBackPressed()
        } else if (v == requireView().findViewById<TextView>(R.id.tvRetry)) {
            // Retry repeats the fetch, choosing the request type again from type and
            // notificationType.
            callGetData()
        } else if (v == requireView().findViewById<TextView>(R.id.cvStartSwipping)) {
            // Start swiping switches the container to a new Search screen through
            // replaceFragmentWithoutBack.
            fragment = Search()
            replaceFragmentWithoutBack(R.id.container, fragment!!, "Search")
        } else if (v == requireView().findViewById<ImageView>(R.id.ivLike)) {
            // When opened from a notification, liking goes to the server with every member id.
            // From anywhere else it reuses the Search screen's like action instead.
            if (type == "notification") {
                // Builds "id1, id2, id3". The replace below then strips every space, giving
                // "id1,id2,id3".
                var squadUserId = ""
                for (userDTO in squad.userList) {
                    squadUserId = if (squadUserId.isEmpty()) {
                        userDTO.id
                    } else {
                        "$squadUserId, ${userDTO.id}"
                    }
                }
                upValues.clear()
                upValues["token"] = appSession!!.user!!.token
                upValues["squad_id"] = squad.id
                // The category id is sent as an empty string when the squad has no category.
                upValues["category_id"] =
                    if (squad.category.size > 0) squad.category[0].id
                    else ""
                upValues["squad_users_id"] = squadUserId.replace(" ", "")
                // The progress dialog comes first, then the request. Its result arrives in the
                // initUpdateData observer, which pops this screen on success.
                checkPreUpdateData("like-squads")
                updateDataViewModel!!.updateData(upValues, appSession!!, utilities!!, "like-squads")
            } else {
                // Requires a fragment tagged "Search" in the activity's fragment manager; without
                // one the cast throws. After likeSwipe, the back press returns to that screen.
                val search =
                    requireActivity().supportFragmentManager.findFragmentByTag("Search") as Search
                search.likeSwipe()
                requireActivity().onBackPressed()
            }
        } else if (v == requireView().findViewById<CardView>(R.id.cvLeaveSquad)) {
            // Leaving asks for confirmation first. Only "yes" sends leave-squad with squad_id;
            // "no" does nothing.
            DialogConfirm(
                requireActivity(),
                resources.getString(R.string.leave_squad_confirm),
                object : DialogConfirm.OnDialogConfirmListener {
                    override fun onYes() {
                        upValues.clear()
                        upValues["token"] = appSession!!.user!!.token
                        upValues["squad_id"] = squad.id
                        checkPreUpdateData("leave-squad")
                        updateDataViewModel!!.updateData(
                            upValues,
                            appSession!!,
                            utilities!!,
                            "leave-squad"
                        )
                    }

                    override fun onNo() {}
                }).show()
        } else if (v == requireView().findViewById<CardView>(R.id.cvUnmatchSquad)) {
            DialogConfirm(
                requireActivity(),
                resources.getString(R.string.unmatch_squad_confirm),
                object : DialogConfirm.OnDialogConfirmListener {
                    override fun onYes() {
                        upValues.clear()
                        upValues["token"] = appSession!!.user!!.token
                        // Unmatch sends the squad id under "_id", not under "squad_id" as leave
                        // does.
                        upValues["_id"] = squad.id
                        checkPreUpdateData("unmatch-squad")
                        updateDataViewModel!!.updateData(
                            upValues,
                            appSession!!,
                            utilities!!,
                            "unmatch-squad"
                        )
                    }

                    override fun onNo() {}
                }).show()
        } else if (v == requireView().findViewById<TextView>(R.id.cvChat)) {
            // Chat builds its header from the raw first names joined by ", ", without the
            // capitalizing used for tvName. It then sets the squad's type and opens SingleChat
            // with the chat as JSON and type "squads".
            val chatDTO = ChatDTO()
            var name = ""
            for (userDTO in squad.userList) {
                name = if (name.isEmpty()) {
                    userDTO.firstName
                } else {
                    "$name, ${userDTO.firstName}"
                }
            }
            // squad.type becomes "my_match" for the match list or a match notification, and
            // "my_squad" otherwise. This changes the displayed squad object, which also travels
            // inside chatDTO.squadDTO.
            squad.type = "my_squad"
            if (type == "my-match-squads-list") {
                squad.type = "my_match"
            } else if (type == "notification") {
                if (notificationType == "match") {
                    squad.type = "my_match"
                }
            }
            chatDTO.fromId = squad.id
            // chatDTO.type is copied only when type is the match list; in every other case it
            // keeps its default.
            if (type == "my-match-squads-list") {
                chatDTO.type = squad.type
            }
            chatDTO.fromName = name
            chatDTO.squadDTO = squad
            fragment = SingleChat()
            bundle = Bundle()
            bundle!!.putString("json_data", Gson().toJson(chatDTO))
            bundle!!.putString("type", "squads")
            fragment!!.arguments = bundle
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "SingleChat")
        } else if (v == requireView().findViewById<ImageView>(R.id.ivToogle)) {
            (requireActivity() as MainActivity).toggleNavigation()
        } else if (v == requireView().findViewById<ImageView>(R.id.ivToogle1)) {
            (requireActivity() as MainActivity).toggleNavigation()
        } else if (v == requireView().findViewById<ImageView>(R.id.ivEditSquad)) {
            // Editing hands the squad over through appSession.tempSquad rather than the arguments,
            // and marks edit mode with "edit_squad" = "yes". The editor is added above this screen
            // with target code 9090.
            fragment = CreateSquadCategoryList()
            appSession!!.tempSquad = squad
            bundle = Bundle()
            bundle!!.putString("edit_squad", "yes")
            fragment!!.arguments = bundle
            fragment!!.setTargetFragment(this, 9090)
            addFragmentWithoutRemove(R.id.container, fragment!!, "CreateSquadCategoryList")
        }
    }

    /**
     * Only the first vararg is used, as the request type, so an empty call throws. values carries
     * the session token and the current squad id under "_id".
     */
    override fun getData(vararg data: String) {
        values.clear()
        values["token"] = appSession!!.user!!.token
        values["_id"] = squad.id
        // Shows the progress dialog before the request starts, so the observer's onPosGetData has
        // a dialog to dismiss.
        checkPreGetData(data[0])
        getDataViewModel!!.fetchData(values, appSession!!, utilities!!, data[0])
    }

    /**
     * The observer first dismisses the progress dialog. For notification sources the extra back
     * button is shown, then hidden again on success, so it stays visible only after a failure.
     * Success replaces squad with the server's SquadDTO and draws it again; a data field of
     * another type makes the cast throw. Failures map error codes to panels or dialogs, and codes
     * not listed only dismiss the progress dialog.
     */
    override fun initGetData() {
        val dataObserver = Observer { result: LiveDataResult ->
            onPosGetData(result.requestType)
            if (type == "notification") {
                requireView().findViewById<ImageView>(R.id.ivBackNotification).visibility =
                    View.VISIBLE
            }
            if (result.isSuccess) {
                if (type == "notification") {
                    requireView().findViewById<ImageView>(R.id.ivBackNotification).visibility =
                        View.GONE
                }
                squad = result.result.data as SquadDTO
                setData()
            } else {
                when (result.errorType) {
                    BaseInterface.NETWORK_ERROR -> showError(
                        getString(R.string.no_internet_connection),
                        resources.getString(R.string.network_error),
                        R.drawable.no_internet_connection,
                        getString(R.string.try_again)
                    )
                    // A missing base URL starts BaseUrlTask to load it and tells the user in a
                    // dialog. The failed request is not repeated here.
                    BaseInterface.BASE_URL_MISSING -> {
                        BaseUrlTask(requireActivity()).getData()
                        dialogOK(
                            requireActivity(),
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.server_error)
                        )
                    }
                    BaseInterface.USER_INFO_MISSING -> {
                        dialogOK(
                            requireActivity(),
                            resources.getString(R.string.whoops),
                            resources.getString(R.string.user_info_missing)
                        )
                    }
                    -1 -> {
                        // An error type of -1 shows the same retryable server-error panel as
                        // SERVER_ERROR.
                        showError(
                            getString(R.string.whoops),
                            resources.getString(R.string.server_error),
                            R.drawable.something_went_wrong,
                            getString(R.string.try_again)
                        )
                    }
                    // A 400 shows the server's message in the message panel. The image comes from
                    // showMessage's default parameter, and the profile ripple and the "Click here"
                    // link are added.
                    400 -> {
                        showMessage(getString(R.string.whoops), result.message)
                    }
                    BaseInterface.SERVER_ERROR -> {
                        showError(
                            getString(R.string.whoops),
                            resources.getString(R.string.server_error),
                            R.drawable.something_went_wrong,
                            getString(R.string.try_again)
                        )
                    }
                }
            }
        }
        // Observing with the fragment as owner removes this observer automatically when the
        // fragment is destroyed.
        getDataViewModel!!.successData.observe(this, dataObserver)
    }

    /**
     * Loading state: the message panel shows only its loading area, and image, title, message and
     * retry are hidden.
     */
    override fun showProgress() {
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        if (isFromNavigation) requireView().findViewById<ImageView>(R.id.ivToogle1).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.GONE
    }

    /**
     * Error state: image, title, message and retry are all shown. Tapping tvRetry leads back to
     * callGetData through onClick.
     */
    override fun showError(title: String, message: String, image: Int, action: String) {
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message
        requireView().findViewById<TextView>(R.id.tvRetry).text = action
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        if (isFromNavigation) requireView().findViewById<ImageView>(R.id.ivToogle1).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.VISIBLE
    }

    /**
     * Message-only state: tvMessage is pushed 200 dp lower while image, title and retry are
     * hidden, then the profile ripple starts and "Click here" becomes a link. margin sets the
     * margin rather than adding to it, so repeated calls keep the same 200 dp.
     */
    override fun showMessage(title: String, message: String, image: Int) {
        requireView().findViewById<ImageView>(R.id.ivErrorImage).setImageResource(image)
        requireView().findViewById<TextView>(R.id.tvTitle).text = title
        requireView().findViewById<TextView>(R.id.tvMessage).text = message
        requireView().findViewById<TextView>(R.id.tvMessage).margin(top = 200f)
        requireView().findViewById<LinearLayout>(R.id.llMessageMain).visibility = View.VISIBLE
        if (isFromNavigation) requireView().findViewById<ImageView>(R.id.ivToogle1).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.ivErrorImage).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvRetry).visibility = View.GONE
        blinkProfile()
        // Must run after the text is set, because setClickableLink sets the text again and
        // searches it for the phrase.
        setClickableLink("Click here", message)
    }

    /**
     * Any dialog still showing is dismissed before the reference is replaced, so at most one of
     * this fragment's progress dialogs is on screen.
     */
    override fun checkPreGetData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
        dialogProgress = DialogProgress(requireActivity())
        dialogProgress!!.show()
    }

    /**
     * Only dismisses the dialog. The reference stays and is replaced on the next request.
     */
    override fun onPosGetData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
    }

    /**
     * Any successful update (like, leave or unmatch) sets isUpdate and pops this screen. A failure
     * only dismisses the progress dialog.
     */
    override fun initUpdateData() {
        try {
            val updateResult = object : Observer<LiveDataResult> {
                override fun onChanged(result: LiveDataResult) {
                    onPostUpdateData(result.requestType)
                    if (result.isSuccess) {
                        isUpdate = true
                        requireActivity().onBackPressed()
                    }
                }
            }
            updateDataViewModel!!.successData
                .observe(this, updateResult)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shares dialogProgress with checkPreGetData, so a fetch and an update never each keep a
     * dialog open.
     */
    override fun checkPreUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
        dialogProgress = DialogProgress(requireActivity())
        dialogProgress!!.show()
    }

    /**
     * Called first by the update observer for every result, success or failure.
     */
    override fun onPostUpdateData(requestType: String) {
        if (dialogProgress != null) {
            if (dialogProgress!!.isShowing) {
                dialogProgress!!.dismiss()
            }
        }
    }

    /**
     * Reports back to the target fragment by calling its onActivityResult directly, always with
     * RESULT_OK. The "update" extra is present only when isUpdate is true. The call is skipped
     * when there is no target or the request code is 0.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            val iBack = Intent()
            if (isUpdate) {
                bundle = Bundle()
                bundle!!.putBoolean("update", isUpdate)
                iBack.putExtras(bundle!!)
            }
            if (targetFragment != null && targetRequestCode != 0) {
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, iBack)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every child result rebuilds the header and controls and redraws the current squad without
     * fetching again. The request code, result code and data are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        initHeader()
        initView()
    }

    /**
     * The phrase search ignores case. For example, the message "Please click here to add" gives
     * startIndex 7 and endIndex 17. If the phrase is missing, indexOf returns -1, setSpan throws,
     * and the exception is logged, leaving plain text.
     */
    private fun setClickableLink(clickText: String, msg: String) {
        try {
            requireView().findViewById<TextView>(R.id.tvMessage).text = msg
            // Setting a movement method makes TextView store its text as a Spannable. That is why
            // the cast below succeeds, and why the clickable span receives taps.
            requireView().findViewById<TextView>(R.id.tvMessage).movementMethod =
                LinkMovementMethod.getInstance()
            val startIndex =
                requireView().findViewById<TextView>(R.id.tvMessage).text.toString()
                    .toLowerCase().indexOf(clickText.toLowerCase())
            val endIndex = startIndex + clickText.length
            val spannable = requireView().findViewById<TextView>(R.id.tvMessage).text as Spannable
            spannable.setSpan(object : ClickableSpanApp(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.colorPrimary
                ), true
            ) {
                // The only caller passes "Click here", so a tap opens CreateSquadAddUser above
                // this screen.
                override fun onClick(widget: View) {
                    if (clickText == "Click here") {
                        addFragmentWithoutRemove(
                            R.id.container,
                            CreateSquadAddUser(),
                            "CreateSquadAddUser"
                        )
                    }
                }
            }, startIndex, endIndex, 0)
            // Bolds the same range that was made clickable.
            spannable.setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the logged-in user's first photo inside the ripple view. The ripple starts even
     * without a session user, and an empty image list throws.
     */
    private fun blinkProfile() {
        if (appSession!!.user != null) {
            requireView().findViewById<RelativeLayout>(R.id.rlBlinkProfile).visibility =
                View.VISIBLE
            Glide.with(requireActivity()).load(
                AppSession.getInstance(requireActivity()).urls!!.userImage
                        + appSession!!.user!!.imageList[0].image
            ).override(
                requireView().findViewById<RoundedImageView>(R.id.rivUserImage).measuredWidth,
                requireView().findViewById<RoundedImageView>(R.id.rivUserImage).measuredHeight
            ).error(R.drawable.img_profile_default)
                .placeholder(R.drawable.img_profile_default)
                .into(requireView().findViewById<RoundedImageView>(R.id.rivUserImage))
        }
        requireView().findViewById<RippleBackground>(R.id.rbAnimation).startRippleAnimation()
    }

    // fun for set margin programmatically
    fun View.margin(
        left: Float? = null,
        top: Float? = null,
        right: Float? = null,
        bottom: Float? = null
    ) {
        // Acts only when the view's params are MarginLayoutParams; other params are left alone.
        // Each side that is given is converted from dp, and sides left null keep their current
        // margin.
        layoutParams<ViewGroup.MarginLayoutParams> {
            left?.run { leftMargin = dpToPx(this) }
            top?.run { topMargin = dpToPx(this) }
            right?.run { rightMargin = dpToPx(this) }
            bottom?.run { bottomMargin = dpToPx(this) }
        }
    }

    /**
     * reified lets the is-check on T run at runtime. The block edits the existing params object in
     * place.
     */
    private inline fun <reified T : ViewGroup.LayoutParams> View.layoutParams(block: T.() -> Unit) {
        if (layoutParams is T) block(layoutParams as T)
    }

    /**
     * Uses the view's own context, so the display density is the one the view is shown with.
     */
    fun View.dpToPx(dp: Float): Int = context.dpToPx(dp)

    /**
     * applyDimension multiplies dp by the display density, and toInt truncates. For example, 33 dp
     * at density 1.5 gives 49.5, stored as 49 px.
     */
    fun Context.dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
}
