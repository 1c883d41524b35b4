/*
 * Robolectric tests that drive the chat screens of MainActivity against the backend that
 * TestBackend resets, with Peer acting as the other user's socket.io connection. Every test
 * inherits ChatTestBase's reset, seeds data through api or matchAnnWithCara where needed, then
 * signs in with signIn, which runs StartActivity, MainActivity and ChatService in turn. The tests
 * then open the chat list with drawer(9) and move through it with screen, openChat, row and send.
 * Outcomes are checked in three places: what Peer sockets received, the server state read by
 * serverMessages, and the app's own chat table read by stored. Each Peer registers itself in
 * Peer.peers so that the @After step can disconnect every socket a test opened.
 */
package com.it.squads.chat

import android.app.AlarmManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.StartActivity
import com.it.squads.TestBackend
import com.it.squads.chat.database.BaseDB
import com.it.squads.chat.utils.ChatService
import com.it.squads.dto.UserDTO
import com.it.squads.util.AppController
import com.it.squads.util.AppSession
import com.it.squads.waitUntil
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Fixed user ids that the tests compare with the fromId and toId columns and send as to_id.
 * CARA_SQUAD is the squad Ann likes in matchAnnWithCara.
 */
const val ANN = "5f00000000000000000000e1"
const val BOB = "5f00000000000000000000e2"
const val CARA_SQUAD = "5f00000000000000000000d1"
/**
 * Read from the backend.ip system property and falling back to 127.0.0.1. Peer connects to port
 * 3001 on this host.
 */
val backendIp: String = System.getProperty("backend.ip", "127.0.0.1")
/**
 * A getter rather than a stored value, so each access returns the application of the Robolectric
 * test that is running now, not one captured on first use.
 */
val app get() = RuntimeEnvironment.getApplication()

/** A user's other device: a plain socket.io client logged in to the chat server, keeping what it receives. */
class Peer(token: String) {
    // Creating the socket does not connect it; the connection is made in init, after the listeners
    // are attached.
    val socket: Socket = IO.socket("http://$backendIp:3001")
    // CopyOnWriteArrayList lets the socket's event thread append entries while the test thread
    // iterates over them in got, without a ConcurrentModificationException.
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    init {
        // Only these two events are recorded. Each entry pairs the event name with its first
        // argument cast to JSONObject, so a payload of any other type throws inside the listener
        // and is not recorded.
        for (event in listOf("privateMessage", "startPrivateTyping")) socket.on(event) { received += event to it[0] as JSONObject }
        // The latch is counted down only by the server's ack of login, so construction waits for a
        // finished login, not just for an open socket.
        val loggedIn = CountDownLatch(1)
        // The connect listener is registered before connect() so the event cannot be missed. It
        // sends login again on every reconnect.
        socket.on(Socket.EVENT_CONNECT) { socket.emit("login", JSONObject().put("token", token).toString(), Ack { loggedIn.countDown() }) }
        socket.connect()
        // Blocks the constructor for up to 20 seconds. check throws IllegalStateException if no
        // ack arrived in that time.
        check(loggedIn.await(20, TimeUnit.SECONDS))
        // Registration happens only after login succeeds, so a Peer whose login times out is not
        // added and closeSockets will not disconnect it.
        peers += this
    }

    // Builds a flat JSON object from the pairs and sends it as a string. For example,
    // emit("stopPrivateTyping", "to_id" to ANN) sends {"to_id":ANN}. With duplicate keys, toMap
    // keeps the last value.
    fun emit(event: String, vararg fields: Pair<String, String>) = socket.emit(event, JSONObject(fields.toMap()).toString())

    // Matches a substring of the whole serialized payload, so text can be a message or an id
    // nested anywhere in it. For example, got("startPrivateTyping", ANN) is true once any recorded
    // typing event contains Ann's id.
    fun got(event: String, text: String) = received.any { it.first == event && it.second.toString().contains(text) }

    // A plain list shared by every test in the JVM. It is only appended to from Peer constructors
    // and emptied in closeSockets.
    companion object { val peers = ArrayList<Peer>() }
}

/** Resets the backend, the chat login flag and the chat screens' process-wide LiveData before each test; closes every socket after it. */
open class ChatTestBase {
    /**
     * The backend is reset first. isLogin is then cleared so that signIn's wait on
     * ChatService.isLogin waits for this test's login instead of passing on a flag left by an
     * earlier test.
     */
    @Before fun resetChat() {
        TestBackend.reset()
        ChatService.isLogin = false
        // FileProvider keeps its roots per authority for the whole JVM, while each test gets a new data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Chat screens left by earlier tests still observe these, and a new observer would get their last value.
        SingleChat.run { addMessageToLeft = MutableLiveData(); addImageToLeft = MutableLiveData(); changeOnlineStatus = MutableLiveData()
            isStartTypingStatus = MutableLiveData(); isRemoveTypingStatus = MutableLiveData(); isRemoveGroup = MutableLiveData() }
    }

    /**
     * The app's own socket is closed first. onEach returns the same list, so clear() runs only
     * after every Peer has been disconnected, and the next test starts with no peers.
     */
    @After fun closeSockets() {
        (app as AppController).socket.disconnect()
        Peer.peers.onEach { it.socket.disconnect() }.clear()
    }
}

/**
 * The token pair is placed after the caller's fields. For example, api("like-squads",
 * "seed-token-ann", "squad_id" to CARA_SQUAD) sends squad_id followed by token.
 */
fun api(call: String, token: String, vararg fields: Pair<String, String>) = TestBackend.api(call, *fields, "token" to token)

/** Ann forms a squad with Bob, which matches Cara and Dan's squad; answers the match id. */
fun matchAnnWithCara(): String {
    // Ann creates a squad with Bob. The reply's result.squad_id is the id Cara must like for the
    // match to form.
    val squad = api("add-squads", "seed-token-ann", "squads_users" to BOB, "squad_location" to "Springfield", "category_id" to "5f00000000000000000000c1")
    // Ann's like has to come first: the match id is read from Cara's reply, which is the second
    // like of the pair.
    api("like-squads", "seed-token-ann", "squad_id" to CARA_SQUAD)
    return api("like-squads", "seed-token-cara", "squad_id" to squad.getJSONObject("result").getString("squad_id")).getJSONObject("result").getString("last_match_id")
}

/**
 * Copies the backend's messages array into a list in array order. An empty array gives an empty
 * list.
 */
fun serverMessages() = TestBackend.state().getJSONArray("messages").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

/** Every row of the app's chat table, column name to value. */
fun stored(): List<Map<String, String>> = BaseDB.getInstance(app)!!.openHelper.readableDatabase.query("SELECT * FROM chat").use { cursor ->
    generateSequence { if (cursor.moveToNext()) (0 until cursor.columnCount).associate { cursor.getColumnName(it) to (cursor.getString(it) ?: "") } else null }.toList()
}

/** Logs in through StartActivity with stored credentials, opens MainActivity and runs the chat service the way its alarm would. */
fun signIn(email: String, password: String): MainActivity {
    // The session holds only the email, login id and password, which StartActivity reads as stored
    // credentials. It must be filled before StartActivity is built.
    AppSession.getInstance(app).apply { user = UserDTO().apply { this.email = email }; loginId = email; this.password = password }
    val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
    // StartActivity counts as done once it has started MainActivity. Robolectric only records
    // started intents, so MainActivity is then built separately.
    waitUntil { shadowOf(start).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Takes the saved intent behind every scheduled alarm's PendingIntent and keeps the last one
    // aimed at ChatService. last throws NoSuchElementException if MainActivity scheduled none.
    val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.mapNotNull { alarm -> alarm.operation?.let { shadowOf(it).savedIntent } }
        .last { it.component?.className == ChatService::class.java.name }
    // Delivers that intent to ChatService the way the alarm would: create, then startCommand with
    // flags 0 and start id 1.
    Robolectric.buildService(ChatService::class.java, alarm).create().startCommand(0, 1)
    waitUntil { ChatService.isLogin }
    return main
}

/**
 * The navigation panel is the DrawerLayout's second child, and its menu RecyclerView is that
 * panel's second child. id selects an entry from MainActivity's list, and its title picks the row
 * to click. first throws NoSuchElementException if no entry has that id.
 */
fun MainActivity.drawer(id: Int) {
    val menu = (findViewById<DrawerLayout>(R.id.drawerLayout).getChildAt(1) as ViewGroup).getChildAt(1) as RecyclerView
    menu.row(list.first { it.id == id }.title).performClick()
}

/** The newest fragment added with tag, once its view exists. */
fun MainActivity.screen(tag: String): Fragment {
    // findFragmentByTag can return a fragment before onCreateView has run, so the wait is for its
    // view, not only for the fragment.
    waitUntil { supportFragmentManager.findFragmentByTag(tag)?.view != null }
    return supportFragmentManager.findFragmentByTag(tag)!!
}

/** Opens the chat whose row in list (of ChatList) shows name, once its messages are bound. */
fun MainActivity.openChat(list: Int, name: String): Fragment {
    // row waits for the named row to be laid out before it is clicked. The click opens SingleChat,
    // whose fragment is looked up by tag.
    screen("ChatList").find<RecyclerView>(list).row(name).performClick()
    val chat = screen("SingleChat")
    // The chat counts as ready when its message list has an adapter and the progress dialog has
    // closed. dialogProgress!! throws if the dialog was never created.
    waitUntil { chat.find<RecyclerView>(R.id.rvList).adapter != null && !(chat as SingleChat).dialogProgress!!.isShowing }
    return chat
}

/**
 * requireView throws IllegalStateException when the fragment has no view. T is chosen by the
 * caller, so a wrong type fails with ClassCastException at the call site.
 */
fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)

fun Fragment.text(id: Int) = find<TextView>(id).text.toString()

/**
 * Types the text and then taps the send button. send("   ") is how a blank message is tried.
 */
fun Fragment.send(text: String) {
    find<EditText>(R.id.etMessage).setText(text)
    find<View>(R.id.tvButton).performClick()
}

/**
 * Depth-first search for a TextView whose whole text equals text. EditText is a TextView, so typed
 * input matches too. A part of the text does not match: "Hi" does not match "Hi Bob".
 */
private fun View.shows(text: String): Boolean = (this is TextView && this.text.toString() == text) || (this is ViewGroup && (0 until childCount).any { getChildAt(it).shows(text) })

/** The laid-out row of this list that shows text. */
fun RecyclerView.row(text: String): View {
    // Only children that are laid out are searched, so a row scrolled out of the list is never
    // found. After the wait, the search runs again and returns the first matching row.
    waitUntil { (0 until childCount).any { getChildAt(it).shows(text) } }
    return (0 until childCount).map { getChildAt(it) }.first { it.shows(text) }
}

/**
 * Unlike row, this checks once without waiting, so callers wrap it in waitUntil when the list may
 * still be updating.
 */
fun Fragment.shows(list: Int, text: String) = (0 until find<RecyclerView>(list).childCount).any { find<RecyclerView>(list).getChildAt(it).shows(text) }

@RunWith(RobolectricTestRunner::class)
class ChatTest : ChatTestBase() {

    /**
     * The match gives Ann's Squads tab a "Live Music" row. Tapping the admin avatar opens a
     * SingleChat for the fixed admin id, with its send bar gone.
     */
    @Test fun conversationsAreListedInTheUsersAndSquadsTabsAndTheAdminChatIsReadOnly() {
        matchAnnWithCara()
        val main = signIn("ann@example.com", "password1")
        main.drawer(9)
        val list = main.screen("ChatList")
        list.find<RecyclerView>(R.id.rvUserList).row("Bob")
        list.find<RecyclerView>(R.id.rvUserList).row("Brunch")
        list.find<View>(R.id.rtvSquads).performClick()
        waitUntil { list.find<View>(R.id.rlSquadView).visibility == View.VISIBLE }
        list.find<RecyclerView>(R.id.rvSquadList).row("Live Music")
        list.find<View>(R.id.rivAdmin).performClick()
        val admin = main.screen("SingleChat")
        assertEquals("5f0000000000000000000001", SingleChat.chatFromId)
        assertEquals(View.GONE, admin.find<View>(R.id.llSendMessage).visibility)
    }

    /**
     * Without any match, the Squads tab shows its error text. The test calls onClick on the first
     * ClickableSpan in that text and passes once a Search fragment appears.
     */
    @Test fun emptySquadsTabLinksToSwiping() {
        val main = signIn("ann@example.com", "password1")
        main.drawer(9)
        val list = main.screen("ChatList")
        list.find<View>(R.id.rtvSquads).performClick()
        waitUntil { list.text(R.id.tvErrorSquads).endsWith("Keep swiping!") && list.find<View>(R.id.llErrorSquads).visibility == View.VISIBLE }
        val text = list.find<TextView>(R.id.tvErrorSquads)
        (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java)[0].onClick(text)
        main.screen("Search")
    }

    /**
     * The blank send comes first. The server holding only "Hi Bob" and the chat table holding a
     * single row show that the blank text was neither sent nor stored. The sent row keeps status
     * "1".
     */
    @Test fun textToAFriendIsStoredAndReceivedAnEmptyOneIsNotSentAndTheAnswerIsShown() {
        val bob = Peer("seed-token-bob")
        val main = signIn("ann@example.com", "password1")
        main.drawer(9)
        val chat = main.openChat(R.id.rvUserList, "Bob")
        chat.send("   ")
        chat.send("Hi Bob")
        waitUntil { bob.got("privateMessage", "Hi Bob") }
        assertEquals(listOf("Hi Bob"), serverMessages().map { it.getString("message") })
        val sent = stored().single()
        assertEquals(listOf("Hi Bob", ANN, BOB, "1"), listOf(sent["message"], sent["fromId"], sent["toId"], sent["status"]))
        assertTrue(chat.shows(R.id.rvList, "Hi Bob"))
        // Bob's reply carries uuid answer-1. It has to appear as a row in the open chat and be
        // stored with fromId BOB.
        bob.emit("privateMessage", "to_id" to ANN, "message" to "Hi Ann", "msg_type" to "msg", "uuid" to "answer-1")
        chat.find<RecyclerView>(R.id.rvList).row("Hi Ann")
        assertTrue(stored().any { it["message"] == "Hi Ann" && it["fromId"] == BOB })
    }

    /**
     * The squad chat's header lists the other squad's members as "cara, dan". Cara's peer must
     * receive the message with result.group_id equal to the match id, which is also the stored
     * toId.
     */
    @Test fun textToASquadReachesItsMembersAndTheMembersSheetOpensAFriendsChatOrAProfile() {
        val match = matchAnnWithCara()
        val cara = Peer("seed-token-cara")
        val main = signIn("ann@example.com", "password1")
        main.drawer(9)
        main.screen("ChatList").find<View>(R.id.rtvSquads).performClick()
        waitUntil { main.screen("ChatList").find<View>(R.id.rlSquadView).visibility == View.VISIBLE }
        val chat = main.openChat(R.id.rvSquadList, "Live Music")
        waitUntil { chat.text(R.id.tvName) == "cara, dan" }
        chat.send("Hi squads")
        waitUntil { cara.received.any { it.first == "privateMessage" && it.second.getJSONObject("result").run { getString("message") == "Hi squads" && getString("group_id") == match } } }
        assertTrue(stored().any { it["message"] == "Hi squads" && it["toId"] == match })

        // The member sheet opens from the header. Tapping Bob replaces the SingleChat with a new
        // instance for BOB, and tapping Cara opens a UserProfile whose json_data holds Cara's id.
        chat.find<View>(R.id.tvName).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<RecyclerView>(R.id.rvRecentList)!!.row("Bob").performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag("SingleChat") !== chat && SingleChat.chatFromId == BOB }
        chat.find<View>(R.id.tvName).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<RecyclerView>(R.id.rvRecentList)!!.row("Cara").performClick()
        assertTrue(main.screen("UserProfile").requireArguments().getString("json_data")!!.contains("5f00000000000000000000e3"))
    }

    /**
     * Bob connects only after the header shows "last seen at", so the switch to online follows his
     * login. His typing events change the status line. Ann typing one letter without sending
     * relays startPrivateTyping to him, and his disconnect brings back "last seen at".
     */
    @Test fun peerTypingAndOnlineStatusShowInTheHeaderAndOwnTypingIsRelayed() {
        val main = signIn("ann@example.com", "password1")
        main.drawer(9)
        val chat = main.openChat(R.id.rvUserList, "Bob")
        waitUntil { chat.text(R.id.tvName) == "bob" && chat.text(R.id.tvStatus).startsWith("last seen at") }
        val bob = Peer("seed-token-bob")
        waitUntil { chat.text(R.id.tvStatus) == app.getString(R.string.online) }
        bob.emit("startPrivateTyping", "to_id" to ANN)
        waitUntil { chat.text(R.id.tvStatus) == "Bob Stone is typing..." }
        bob.emit("stopPrivateTyping", "to_id" to ANN)
        waitUntil { chat.text(R.id.tvStatus) == "online" }
        chat.find<EditText>(R.id.etMessage).setText("H")
        waitUntil { bob.got("startPrivateTyping", ANN) }
        bob.socket.disconnect()
        waitUntil { chat.text(R.id.tvStatus).startsWith("last seen at") }
    }

    /**
     * A long press on a message selects it and shows the count header with 1. Delete removes that
     * row from the chat table and the list and hides the header. The server still holds both
     * messages.
     */
    @Test fun selectedMessagesAreDeletedOnlyOnThisDevice() {
        val main = signIn("ann@example.com", "password1")
        main.drawer(9)
        val chat = main.openChat(R.id.rvUserList, "Bob")
        chat.send("Delete me")
        chat.send("Keep me")
        chat.find<RecyclerView>(R.id.rvList).row("Delete me").findViewById<View>(R.id.tv_msg).performLongClick()
        waitUntil { chat.find<View>(R.id.llHeader2).visibility == View.VISIBLE }
        assertEquals("1", chat.text(R.id.tvCount))
        chat.find<View>(R.id.ivDelete).performClick()
        waitUntil { stored().map { it["message"] } == listOf("Keep me") }
        waitUntil { !chat.shows(R.id.rvList, "Delete me") && chat.shows(R.id.rvList, "Keep me") }
        assertEquals(View.GONE, chat.find<View>(R.id.llHeader2).visibility)
        assertEquals(2, serverMessages().size)
    }

    /**
     * Bob's message reaches the server before Ann signs in, so it can only reach her chat table
     * through the history loaded after login.
     */
    @Test fun historyIsLoadedFromTheServerAfterLogin() {
        Peer("seed-token-bob").emit("privateMessage", "to_id" to ANN, "message" to "Hello Ann", "msg_type" to "msg", "uuid" to "history-1")
        waitUntil { serverMessages().isNotEmpty() }
        val main = signIn("ann@example.com", "password1")
        waitUntil { stored().any { it["uuId"] == "history-1" && it["message"] == "Hello Ann" && it["fromId"] == BOB } }
        main.drawer(9)
        main.openChat(R.id.rvUserList, "Bob").find<RecyclerView>(R.id.rvList).row("Hello Ann")
    }

    @Test fun historyNewerThanTheStoredMessagesKeepsTheEarlierOnes() {
        // A stored row with uuid earlier-1 from Ann to Bob, inserted before any history is loaded.
        val earlier = com.it.squads.chat.database.entity.MessageDB(0, ANN, "earlier-1", "Ann", ANN, "Ann", "", BOB, "", "1", "Earlier", "msg", "", "", "1", "", "", "2")
        // The insert runs on its own thread, joined before continuing, because Room refuses
        // database access on the main thread unless told otherwise.
        Thread { BaseDB.getInstance(app)!!.messageDAO().addEntrySingle(earlier) }.apply { start(); join() }
        Peer("seed-token-bob").emit("privateMessage", "to_id" to ANN, "message" to "Hello Ann", "msg_type" to "msg", "uuid" to "history-1")
        waitUntil { serverMessages().isNotEmpty() }
        // The session gets Ann's id and token directly, without signing in, so LoadChatHistoryTask
        // can run on its own.
        AppSession.getInstance(app).user = UserDTO().apply { id = ANN; token = "seed-token-ann" }
        com.it.squads.tasks.LoadChatHistoryTask(app).getData()
        waitUntil { stored().any { it["uuId"] == "history-1" } }
        // The loaded history must be added after the earlier row, not replace it: the table is
        // expected to read earlier-1, then history-1.
        assertEquals(listOf("earlier-1", "history-1"), stored().map { it["uuId"] })
    }

    @Test fun textFromAUserWithoutALastNameIsSentAndTheReopenedChatShowsBothSidesInOrder() {
        // Clearing Ann's last name sets up a sender without a last name.
        api("edit-profile", "seed-token-ann", "last_name" to "")
        val bob = Peer("seed-token-bob")
        val main = signIn("ann@example.com", "password1")
        main.drawer(9)
        main.openChat(R.id.rvUserList, "Bob").send("Hi Bob")
        waitUntil { bob.got("privateMessage", "Hi Bob") }
        bob.emit("privateMessage", "to_id" to ANN, "message" to "Hi Ann", "msg_type" to "msg", "uuid" to "answer-1")
        // Both messages must be stored before the chat is closed, so the reopened chat is built
        // from the full table.
        waitUntil { stored().size == 2 }
        main.onBackPressed()
        waitUntil { main.supportFragmentManager.findFragmentByTag("SingleChat") == null }
        val list = main.openChat(R.id.rvUserList, "Bob").find<RecyclerView>(R.id.rvList)
        // A smaller top means higher on screen, so Ann's own message must be listed above Bob's
        // later reply.
        assertTrue(list.row("Hi Bob").top < list.row("Hi Ann").top)
    }

    /**
     * Cara's message to Ann must acquire a wake lock. After the main looper idles for 11 seconds,
     * the latest wake lock must no longer be held.
     */
    @Test fun aNotifiedMessageWakesTheScreenForTenSecondsOnly() {
        signIn("ann@example.com", "password1")
        Peer("seed-token-cara").emit("privateMessage", "to_id" to ANN, "message" to "Wake up", "msg_type" to "msg", "uuid" to "wake-1")
        waitUntil { ShadowPowerManager.getLatestWakeLock()?.isHeld == true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
