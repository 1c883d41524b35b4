/*
 * Hosts the app's screens as fragments in one container and routes between them from three entry
 * points: the side drawer menu, the launch intent, and notification extras that arrive at launch
 * or through onNewIntent. At launch it checks the session user and profile to choose Home, Search,
 * or Search with squad details on top. Notification payloads are turned into DTOs, serialized with
 * Gson into a bundle, and opened through goToFragment. The shared bundle field must be filled
 * before goToFragment runs, because goToFragment attaches whatever that field holds at that moment
 * as the new fragment's arguments. Logout, back handling, header and drawer controls, and
 * snackbars are public helpers.
 */
package com.it.squads

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.it.squads.chat.ChatList
import com.it.squads.chat.SingleChat
import com.it.squads.chat.database.entity.MessageDB
import com.it.squads.chat.utils.Constants
import com.it.squads.chat.utils.NodeJSDAO
import com.it.squads.chat.utils.SocketHelper
import com.it.squads.dialog.DialogConfirm
import com.it.squads.dialog.DialogLogout
import com.it.squads.dialog.DialogOK
import com.it.squads.dialog.DialogSquadsMatch
import com.it.squads.dto.ChatDTO
import com.it.squads.dto.MatchSquadResponseDTO
import com.it.squads.dto.SquadDTO
import com.it.squads.dto.UserDTO
import com.it.squads.navmenu.NavDrawerAdapter
import com.it.squads.navmenu.NavDrawerItem
import com.it.squads.ui.CreateSquadAddUser
import com.it.squads.ui.Home
import com.it.squads.ui.InviteFriend
import com.it.squads.ui.Notification
import com.it.squads.ui.Search
import com.it.squads.ui.Settings
import com.it.squads.ui.SquadDetails
import com.it.squads.ui.SquadLeaveFragment
import com.it.squads.ui.SquadsList
import com.it.squads.ui.UserProfile
import com.it.squads.util.AppController
import com.it.squads.util.AppSession
import com.it.squads.util.OnBackPressedListener
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities
import io.socket.client.Socket

class MainActivity : BaseActivity(), View.OnClickListener {

    /**
     * Holds the drawer entries built by setMenu. The click callback reads an entry's id, not its
     * position, so reordering entries in setMenu does not change where each one leads.
     */
    val list = java.util.ArrayList<NavDrawerItem>()
    private var adapter: NavDrawerAdapter? = null
    private var onBackPressedListener: OnBackPressedListener? = null
    internal var appSession: AppSession? = null
    /**
     * Taken from SocketHelper when the activity is created, which may be null; isSocketConnected
     * fills it in later from AppController.
     */
    private var mSocket: Socket? = SocketHelper.mSocket

    /**
     * Only the header back icon is handled. It hides the soft keyboard for the focused view first,
     * so the keyboard does not stay open over the previous screen, and then runs the same back
     * logic as the system button.
     */
    override fun onClick(view: View?) {
        if (view == findViewById<View>(R.id.ivOptionHeaderBack)) {
            if (currentFocus != null) {
                val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
            }
            onBackPressed()
        }
    }

    /**
     * Dispatches drawer taps by the tapped entry's id. The drawer is closed and a fresh bundle
     * with "from" set to "isFromNav" is prepared before any branch runs. Branches that build their
     * own bundle replace it. Branches 3 and 8 do this, so their fragments never see "isFromNav".
     */
    private val onClickCallback = object : OnClickListenerApp.OnClickCallback {

        override fun onClicked(view: View, position: Int) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.END)
            bundle = Bundle()
            bundle!!.putString("from", "isFromNav")
            when {
                // When the user's hideProfile is "yes", this entry is blocked. A confirm dialog is
                // shown instead, and Yes opens Settings. The same gate appears on every entry
                // except 4, 6 and 11. Settings is opened when Yes is tapped, so it receives
                // whatever bundle is current at that time.
                list[position].id == 1 -> if (appSession!!.user!!.hideProfile == "yes") {
                    DialogConfirm(this@MainActivity, "It looks like you’ve hidden your profile. Disable this mode so you can be visible to new squads again.", object : DialogConfirm.OnDialogConfirmListener {
                        override fun onYes() {
                            goToFragment(Settings(), "Settings")
                        }

                        override fun onNo() {}
                    }, "type").show()

                } else
                    goToFragment(CreateSquadAddUser(), "CreateSquadAddUser", true)

                list[position].id == 2 ->
                    if (appSession!!.user!!.hideProfile == "yes") {
                        DialogConfirm(this@MainActivity, "It looks like you’ve hidden your profile. Disable this mode so you can be visible to new squads again.", object : DialogConfirm.OnDialogConfirmListener {
                            override fun onYes() {
                                goToFragment(Settings(), "Settings")
                            }

                            override fun onNo() {}
                        }, "type").show()

                    } else
                        goToFragment(Search(), "Search", true)

                list[position].id == 3 -> if (appSession!!.user!!.hideProfile == "yes") {
                    DialogConfirm(this@MainActivity, "It looks like you’ve hidden your profile. Disable this mode so you can be visible to new squads again.", object : DialogConfirm.OnDialogConfirmListener {
                        override fun onYes() {
                            goToFragment(Settings(), "Settings")
                        }

                        override fun onNo() {}
                    }, "type").show()

                } else {
                    bundle = Bundle()
                    // SquadsList receives only this type key, because the shared bundle is
                    // replaced just before goToFragment reads it.
                    bundle!!.putString("type", "my-match-squads-list")
                    goToFragment(SquadsList(), "SquadsList", true)
                }
                list[position].id == 4 -> goToFragment(Settings(), "Settings")
                list[position].id == 5 -> if (appSession!!.user!!.hideProfile == "yes") {
                    DialogConfirm(this@MainActivity, "It looks like you’ve hidden your profile. Disable this mode so you can be visible to new squads again.", object : DialogConfirm.OnDialogConfirmListener {
                        override fun onYes() {
                            goToFragment(Settings(), "Settings")
                        }

                        override fun onNo() {}
                    }, "type").show()

                } else
                    goToFragment(Notification(), "Notification")

                list[position].id == 6 -> {
                    val msg = resources.getString(R.string.logout_confirm)
                    DialogConfirm(this@MainActivity, msg, object : DialogConfirm.OnDialogConfirmListener {
                        override fun onYes() {
                            logout()
                        }

                        override fun onNo() {}
                    }).show()
                }
                list[position].id == 8 -> if (appSession!!.user!!.hideProfile == "yes") {
                    DialogConfirm(this@MainActivity, "It looks like you’ve hidden your profile. Disable this mode so you can be visible to new squads again.", object : DialogConfirm.OnDialogConfirmListener {
                        override fun onYes() {
                            goToFragment(Settings(), "Settings")
                        }

                        override fun onNo() {}
                    }, "type").show()

                } else {
                    bundle = Bundle()
                    // Same arguments that goAhead uses for an active squad: an empty SquadDTO as
                    // JSON, with type "my-squads-list" and "from" set to true.
                    bundle!!.putBoolean("from", true)
                    bundle!!.putString("type", "my-squads-list")
                    bundle!!.putString("json_data", Gson().toJson(SquadDTO()))
                    goToFragment(SquadDetails(), "SquadDetails", true)
                }
                list[position].id == 9 -> {
                    if (appSession!!.user!!.hideProfile == "yes") {
                        DialogConfirm(this@MainActivity, "It looks like you’ve hidden your profile. Disable this mode so you can be visible to new squads again.", object : DialogConfirm.OnDialogConfirmListener {
                            override fun onYes() {
                                goToFragment(Settings(), "Settings")
                            }

                            override fun onNo() {}
                        }, "type").show()

                    } else
                        goToFragment(ChatList(), "ChatList", true)
                }
                // Not gated on hideProfile, but it passes isCheckLogin, so goToFragment still
                // refuses to navigate while the profile gender is empty.
                list[position].id == 11 -> goToFragment(UserProfile(), "UserProfile", true)
                list[position].id == 12 -> if (appSession!!.user!!.hideProfile == "yes") {
                    DialogConfirm(this@MainActivity, "It looks like you’ve hidden your profile. Disable this mode so you can be visible to new squads again.", object : DialogConfirm.OnDialogConfirmListener {
                        override fun onYes() {
                            goToFragment(Settings(), "Settings")
                        }

                        override fun onNo() {}
                    }, "type").show()

                } else
                    goToFragment(InviteFriend(), "InviteFriendList")
            }
        }
    }

    /**
     * This getter has side effects. If the cached socket is null it fetches one from
     * AppController, and if there is still none it starts the chat service and returns false.
     * Reading it only for those effects is enough, and that is how the offline_msg branch uses it.
     */
    private val isSocketConnected: Boolean
        get() {
            if (mSocket == null) {
                mSocket = (application as AppController).socket
            }
            return if (mSocket != null) {
                mSocket!!.connected()
            } else {
                Utilities.getInstance(this).startChatService(true)
                false
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The screen is locked to portrait only on API levels below 26. On newer levels the
        // orientation comes from elsewhere.
        if (Build.VERSION.SDK_INT < 26) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        appSession = AppSession.getInstance(this)
        utilities = Utilities.getInstance(this)
        // The chat service connects the socket and logs in to chat; it then schedules itself again.
        utilities!!.startChatService(true)
        findViewById<View>(R.id.ivOptionHeaderBack).setOnClickListener(this)
        setMenu()

        // Chooses the start screen. A notification payload in the saved bundle or in the intent is
        // routed through handleNewIntent. Otherwise goAhead picks a screen from the session state.
        if (bundle != null) {
            if (bundle!!.containsKey("notification_data")) {
                log(this::class.java.name, "contains data : notification type")
                // The payload is cast to a String-to-String HashMap. Any other stored type throws
                // ClassCastException here.
                val data = bundle!!.get("notification_data") as HashMap<String, String>
                log(this::class.java.name, "data : notification type is " + data["type"])
                if (intent.extras!!.containsKey("notification_data"))
                    handleNewIntent(intent.extras!!)
            } else {
                goAhead()
            }
        } else if (intent != null && intent.extras != null) {
            if (intent.extras!!.containsKey("notification_data"))
                handleNewIntent(intent.extras!!)
            else
                goAhead()
        } else {
            goAhead()
        }
    }

    /**
     * Picks the first screen with replaceFragment. With no session user it opens Home. If the
     * profile gender is filled in, it opens Search. An empty gender counts as an incomplete
     * profile and also opens Home.
     */
    private fun goAhead() {
        try {
            if (appSession!!.user == null) {
                replaceFragment(R.id.container, Home(), "Home")
            } else if (appSession!!.user!!.gender.isNotEmpty()) {
                // For a user whose activeSquadStatus is "yes", Search is opened with
                // are_active=true. After 250 ms, SquadDetails for their own squad is added on top.
                // Because of the delay, Search is already in the container when the details screen
                // is added.
                if (appSession!!.user!!.activeSquadStatus == "yes") {
                    bundle = Bundle()
                    bundle!!.putBoolean("are_active", true)
                    fragment = Search()
                    fragment!!.arguments = bundle
                    replaceFragment(R.id.container, fragment!!, "Search")
                    Handler().postDelayed({
                        bundle = Bundle()
                        bundle!!.putBoolean("from", true)
                        bundle!!.putString("type", "my-squads-list")
                        bundle!!.putString("json_data", Gson().toJson(SquadDTO()))
                        goToFragment(SquadDetails(), "SquadDetails", true)
                    }, 250)
                } else {
                    replaceFragment(R.id.container, Search(), "Search")
                }
            } else {
                //If the profile is not completed yet then open home screen
                replaceFragment(R.id.container, Home(), "Home")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Adds frag to the container under tag. The shared bundle is attached as its arguments before
     * anything else, so it is attached even when navigation is refused. With isCheckLogin true and
     * an empty gender, only an error dialog is shown. Any non-index exception, including one from
     * a null session user, still adds the fragment in the catch block below.
     */
    fun goToFragment(frag: Fragment, tag: String, isCheckLogin: Boolean = false) {
        try {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.END)
            frag.arguments = bundle
            if (isCheckLogin && appSession!!.user!!.gender.isEmpty()) {
                val errTitle = resources.getString(R.string.whoops)
                DialogOK(this, errTitle, "Please update profile first.").show()
            } else {
                val fm = supportFragmentManager
                // If a fragment with this tag is already present and there are back stack entries,
                // the stack is first cut back using the tag of a fragment taken from fm.fragments.
                // Example: with 3 back stack entries, the tag comes from index 2, or from index 3
                // when the current fragment is a SquadLeaveFragment.
                if (fm.findFragmentByTag(tag) != null) {
                    if (fm.fragments.isNotEmpty() && fm.backStackEntryCount > 0) {
                        fragment = currentFragment
                        val currFragTag = if (fragment is SquadLeaveFragment) {
                            fm.fragments[fm.backStackEntryCount].tag
                        } else {
                            fm.fragments[fm.backStackEntryCount - 1].tag
                        }
                        // The tag is asserted non-null. A fragment added without a tag throws
                        // here, and the generic catch then adds frag without clearing.
                        clearBackStack(currFragTag!!)
                        addFragmentWithoutRemove(R.id.container, frag, tag)
                    } else {
                        addFragmentWithoutRemove(R.id.container, frag, tag)
                    }
                } else {
                    addFragmentWithoutRemove(R.id.container, frag, tag)
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            // Reached when the computed index is past the end of fm.fragments. The whole back
            // stack is dropped, Search becomes the base screen without a back entry, and frag is
            // added on top of it.
            clearBackStack()
            replaceFragmentWithoutBack(R.id.container, Search(), "Search")
            addFragmentWithoutRemove(R.id.container, frag, tag)
            e.printStackTrace()
        } catch (e: Exception) {
            addFragmentWithoutRemove(R.id.container, frag, tag)
            e.printStackTrace()
        }

    }

    fun setHeaderVisibility(visibility: Int) {
        findViewById<CardView>(R.id.llHeader).visibility = visibility
    }

    fun setDrawerLayoutLockMode(modeLock: Int) {
        findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(modeLock)
    }

    fun setHeaderTitle(title: String) {
        findViewById<TextView>(R.id.tvTitleHeader).text = title
    }

    /**
     * Opens the drawer on the end side. Closing is handled by navigation, by the drawer click
     * callback and by onBackPressed.
     */
    fun toggleNavigation() {
        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.END)
    }

    fun getDataSharedData() {
    }

    /**
     * Rebuilds the drawer list and adapter from scratch. This is safe to repeat because setMenu
     * clears the list first.
     */
    fun resetNavigationData() {
        setMenu()
    }

    /**
     * The stored listener is consulted by onBackPressed only when the top fragment is a
     * SquadLeaveFragment or a SingleChat.
     */
    fun setOnBackPressedListener(onBackPressedListener: OnBackPressedListener?) {
        this.onBackPressedListener = onBackPressedListener
    }

    /**
     * Cancels every notification, clears the session user, stops the chat service, and opens
     * StartActivity with isLogout=true before finishing this activity. Any exception is only
     * printed, so a failure part way leaves the remaining steps undone.
     */
    fun logout() {

        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
            appSession!!.user = null
            utilities!!.stopChatService()
            val intent = Intent(this@MainActivity, StartActivity::class.java)
            intent.putExtra("isLogout", true)
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Back is handled in this order. An open drawer is closed. Then the registered listener is
     * called for a top SquadLeaveFragment, or for a top SingleChat when the listener is itself a
     * SingleChat. An empty back stack asks whether to exit. Otherwise the default pop runs.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.END)) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.END)
            return
        }

        val fm = this@MainActivity.supportFragmentManager
        if (onBackPressedListener != null) {
            fragment = currentFragment
            if (fragment != null)
                // The && binds tighter than ||. A SquadLeaveFragment on top delegates to any
                // registered listener, while a SingleChat on top delegates only to a listener of
                // type SingleChat.
                if (fragment is SquadLeaveFragment || fragment is SingleChat && onBackPressedListener is SingleChat) {
                    onBackPressedListener!!.onBackPressed()
                    return
                }
        }

        if (fm.backStackEntryCount == 0) {
            DialogConfirm(this@MainActivity, resources.getString(R.string.exit_confirm), object : DialogConfirm.OnDialogConfirmListener {
                override fun onYes() {
                    this@MainActivity.finish()
                }

                override fun onNo() {

                }
            }).show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Looks up the top back stack entry's name as a fragment tag. It finds a fragment only when
     * entries are named with their fragment's tag, and returns null when the stack is empty.
     */
    private val currentFragment: Fragment?
        get() {
            val fm = supportFragmentManager
            return if (fm.backStackEntryCount > 0) {
                val fragmentTag = fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name
                fm.findFragmentByTag(fragmentTag)
            } else
                null
        }

    /**
     * Shows a short snackbar over the content root with white text on the transparent_blur
     * background. The "Action" button has no handler.
     */
    fun showSnackBar(message: String) {
        try {
            val snackBar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).setAction("Action", null)
            val snackBarView = snackBar.view
            val tv = snackBarView.findViewById<TextView>(R.id.snackbar_text)
            tv.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.white))
            snackBarView.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.transparent_blur))
            snackBar.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds the drawer entries in display order: profile, create squad, find squad, my squad,
     * matched squads, invite, chat, notifications, settings. The ids must match the branches of
     * onClickCallback.
     */
    private fun setMenu() {
        try {
            // Clearing first keeps repeated calls from resetNavigationData from duplicating
            // entries.
            if (list.isNotEmpty()) {
                list.clear()
            }

            //Add "My profile" as menu
            var menuItem = NavDrawerItem()
            menuItem.id = 11
            menuItem.icon = R.drawable.ic_my_profile
            menuItem.title = resources.getString(R.string.my_profile)
            list.add(menuItem)

            //Set "Create squad" as menu
            menuItem = NavDrawerItem()
            menuItem.id = 1
            menuItem.icon = R.drawable.ic_menu_squad
            menuItem.title = resources.getString(R.string.create_squad)
            list.add(menuItem)

            //Set "Find a squad" as menu
            menuItem = NavDrawerItem()
            menuItem.id = 2
            menuItem.icon = R.drawable.ic_menu_search
            menuItem.title = resources.getString(R.string.find_a_squad)
            list.add(menuItem)

            //Add "My Squad" as menu
            menuItem = NavDrawerItem()
            menuItem.id = 8
            menuItem.icon = R.drawable.ic_my_squad
            menuItem.title = resources.getString(R.string.my_squad)
            list.add(menuItem)

            //Add "My Matched Squad" as menu
            menuItem = NavDrawerItem()
            menuItem.id = 3
            menuItem.icon = R.drawable.ic_menu_favorite
            menuItem.title = resources.getString(R.string.my_matched_squad)
            list.add(menuItem)

            menuItem = NavDrawerItem()
            menuItem.id = 12
            menuItem.icon = R.drawable.ic_menu_invite_friends
            menuItem.title = resources.getString(R.string.invite_friend)
            list.add(menuItem)

            menuItem = NavDrawerItem()
            menuItem.id = 9
            menuItem.icon = R.drawable.ic_chat_bubble
            menuItem.title = resources.getString(R.string.chat)
            list.add(menuItem)

            menuItem = NavDrawerItem()
            menuItem.id = 5
            menuItem.icon = R.drawable.ic_menu_notification
            menuItem.title = resources.getString(R.string.notifications)
            list.add(menuItem)

            menuItem = NavDrawerItem()
            menuItem.id = 4
            menuItem.icon = R.drawable.ic_menu_settings
            menuItem.title = resources.getString(R.string.settings)
            list.add(menuItem)

            // A new adapter is created on every call and wired to onClickCallback, so taps always
            // index the freshly built list.
            findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(this)
            adapter = NavDrawerAdapter(this, list)
            adapter!!.onClickCallback = onClickCallback
            findViewById<RecyclerView>(R.id.rvList).adapter = adapter
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shows the match result dialog. appSession.urls must be non-null; otherwise the assertion
     * throws and the catch only prints the error.
     */
    fun showMatchDialog(response: MatchSquadResponseDTO) {
        try {
            DialogSquadsMatch(this, object : DialogSquadsMatch.OnDialogListener {
                override fun onChat() {

                }

                override fun onKeepSwapping() {}
            }, response, appSession!!.urls!!).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Notification taps while the activity is running arrive here. Handling waits 100 ms and then
     * replaces the shared bundle with the new extras. Only extras carrying notification_data lead
     * to navigation.
     */
    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)

        log(this::class.java.name, "App in main activity on new intent")
        Handler().postDelayed({
            if (newIntent == null) {
                log(this::class.java.name, "if intent is not present")
            } else if (newIntent.extras == null) {
                log(this::class.java.name, "if extra is not present")
            } else {
                bundle = newIntent.extras
                log(this::class.java.name, "else extra present " + newIntent.extras)
                if (newIntent.extras!!.containsKey("notification_data"))
                    handleNewIntent(newIntent.extras!!)
            }
        }, 100)
    }

    /**
     * If there is no session user, MainActivity is restarted with single-top, new-task, clear-top
     * and reorder flags, and this instance finishes. Otherwise a payload missing "type" or
     * "message" is ignored. A valid payload first puts Search with are_active=true in the
     * container, so the screen opened for the type sits on top of it.
     */
    private fun handleNewIntent(bundle: Bundle, isInApp: Boolean = true) {
        log(this::class.java.name, "App in main activity on handle intent")
        if (appSession!!.user == null) {
            val intent = Intent(this@MainActivity, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(intent)
            finish()
            return
        } else if (bundle.containsKey("notification_data")) {
            val data = bundle.get("notification_data") as HashMap<String, String>
            log(this::class.java.name, "data : notification type is " + data["type"])
            if (!data.containsKey("type"))
                return
            if (!data.containsKey("message"))
                return
            this.bundle = Bundle()
            this.bundle!!.putBoolean("are_active", true)
            fragment = Search()
            fragment!!.arguments = this.bundle
            replaceFragment(R.id.container, fragment!!, "Search")
            // The type is lower-cased before matching, so "Socket_Chat" and "socket_chat" take the
            // same branch. Unknown types leave only the Search screen.
            when (data["type"].toString().toLowerCase()) {
                "socket_chat" -> {
                    val chatDTO = ChatDTO()
                    // The group id, sender id and squad type keys must all be present, or the
                    // assertions throw. An empty group id means a one-to-one chat.
                    val groupId = data[Constants.PN_GROUP_ID]!!
                    val fromId = data[Constants.PN_FROM_ID]!!
                    val squadType = data[Constants.PN_SQUAD_TYPE]!!
                    val squadDTO = SquadDTO()
                    squadDTO.type = squadType
                    // Example: a groupId of "" gives type "user" and no squad id. A groupId of
                    // "g1" gives type "squads", with squadDTO.id set to "g1".
                    val type = if (groupId.isEmpty()) "user" else "squads"
                    chatDTO.fromId = fromId
                    if (type == "squads") {
                        squadDTO.id = groupId
                    }
                    chatDTO.squadDTO = squadDTO
                    fragment = SingleChat()
                    this.bundle = Bundle()
                    this.bundle!!.putString("json_data", Gson().toJson(chatDTO))
                    this.bundle!!.putString("type", type)
                    // This bundle is already set before the call, so goToFragment attaches it. The
                    // following assignment sets the same bundle again.
                    goToFragment(fragment!!, "SingleChat", true)
                    fragment!!.arguments = this.bundle
                }
                "offline_msg" -> {
                    var messageDB: MessageDB? = null
                    if (data.containsKey("messageInfo")) {
                        // The message is parsed from the messageInfo string. Without that key, or
                        // when parsing yields null, nothing is opened beyond Search.
                        messageDB = NodeJSDAO().parsePrivateMessages(data["messageInfo"]!!)

                    }
                    if (messageDB != null) {
                        // Starts the chat service when no socket is available
                        isSocketConnected
                        val chatDTO = ChatDTO()
                        val groupId = messageDB.groupId
                        // For a group message the chat is keyed by the group id. For a direct
                        // message it is keyed by the sender.
                        val fromId = if (groupId.isEmpty()) messageDB.fromId else messageDB.groupId
                        val squadDTO = SquadDTO()
                        squadDTO.type = messageDB.squadType
                        val type = if (groupId.isEmpty()) "user" else "squads"
                        chatDTO.fromId = fromId
                        chatDTO.fromName = messageDB.fromName
                        if (type == "squads") {
                            squadDTO.id = groupId
                        }
                        chatDTO.squadDTO = squadDTO
                        fragment = SingleChat()
                        this.bundle = Bundle()
                        this.bundle!!.putString("json_data", Gson().toJson(chatDTO))
                        this.bundle!!.putString("type", type)
                        fragment!!.arguments = this.bundle
                        // The fragment shown is the new SingleChat instance passed here. It gets
                        // the same bundle, because goToFragment attaches this.bundle. The earlier
                        // fragment field instance is not added.
                        goToFragment(SingleChat(), "SingleChat", true)
                    }
                }
                "leave_squad", "my_squad", "match", "squad" -> if (data.containsKey("id")) {
                    val squadDTO = SquadDTO()
                    squadDTO.id = data["id"]!!
                    this.bundle = Bundle()
                    this.bundle!!.putString("notification_type", data["type"].toString().toLowerCase())
                    this.bundle!!.putString("type", "notification")
                    this.bundle!!.putString("json_data", Gson().toJson(squadDTO))
                    goToFragment(SquadDetails(), "SquadDetails", true)
                }
                "user" -> {
                    val userDTO = UserDTO()
                    userDTO.id = data["id"]!!
                    fragment = UserProfile()
                    this.bundle = Bundle()
                    this.bundle!!.putString("json_data", Gson().toJson(userDTO))
                    // The type "other" tells UserProfile that the JSON holds a different user,
                    // identified only by id.
                    this.bundle!!.putString("type", "other")
                    fragment!!.arguments = this.bundle
                    goToFragment(fragment!!, "UserProfile", true)
                }
                "admin" -> {
                    log(this::class.java.name, "in admin notification")
                    // Both title and message are asserted. "message" was checked earlier, but a
                    // missing "title" throws here.
                    DialogOK(this@MainActivity, data["title"]!!, data["message"]!!).show()
                }
                "logout" -> openLogoutDialog(data["title"]!!, data["message"]!!)
            }
        }

    }

    /**
     * Shows a logout notice with only an OK action. OK clears the session user and then runs the
     * full logout sequence.
     */
    fun openLogoutDialog(title: String, message: String) {
        DialogLogout(this, title, message, object : DialogLogout.OnDialogListener {
            override fun onOk() {
                appSession!!.user = null
                logout()
            }
        }).show()
    }

    var myFriendList = ArrayList<Any>()
}
