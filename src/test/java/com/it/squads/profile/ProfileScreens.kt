package com.it.squads.profile

import com.it.squads.TestBackend.api
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.StartActivity
import com.it.squads.TestBackend
import com.it.squads.dto.UserDTO
import com.it.squads.util.AppSession
import com.it.squads.waitUntil
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** Logs the user in through StartActivity, as a stored session would be, and opens MainActivity. */
fun signIn(email: String, password: String): MainActivity {
    val session = AppSession.getInstance(RuntimeEnvironment.getApplication())
    session.user = UserDTO().apply { this.email = email }
    session.loginId = email
    session.password = password
    val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
    waitUntil { shadowOf(start).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    // Unlike logIn, this returns a MainActivity built after auto-login has finished.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Calls the backend replacement directly, to set up what happened before the test. */

/** The server's record of the user with this email. */
fun user(email: String): JSONObject {
    val users = TestBackend.state().getJSONArray("users")
    // Throws NoSuchElementException if no user has this email.
    return (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("email") == email }
}

/** The view of the newest fragment added under tag, once it is on top. */
fun screen(main: MainActivity, tag: String): View {
    // Only fragments in R.id.container count; the last one added is taken as the top one.
    val top = { main.supportFragmentManager.fragments.lastOrNull { it.id == R.id.container } }
    waitUntil { top()?.let { it.tag == tag && it.view != null } == true }
    return top()!!.requireView()
}

/**
 * Depth first, starting with the view itself.
 */
fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

inline fun <reified T : View> View.find(): T = all().filterIsInstance<T>().first()

fun View.hasText(text: String) = all().any { it is TextView && it.text.toString() == text }

fun View.withText(text: String): View = all().first { it is TextView && it.text.toString() == text }

/** The row of a list that shows text, once the list has laid it out. */
fun ViewGroup.rowWith(text: String): View {
    // Looks only at children that are laid out, so rows scrolled off-screen are never found.
    waitUntil { (0 until childCount).any { getChildAt(it).hasText(text) } }
    return (0 until childCount).map { getChildAt(it) }.first { it.hasText(text) }
}

fun clickDrawerItem(main: MainActivity, title: Int) =
    main.findViewById<ViewGroup>(R.id.drawerLayout).getChildAt(1).findViewById<RecyclerView>(R.id.rvList).rowWith(main.getString(title)).performClick()

/** The next activity the screen started for a result that matches. */
fun startedForResult(main: MainActivity, match: (Intent) -> Boolean): ShadowActivity.IntentForResult {
    var found: ShadowActivity.IntentForResult? = null
    // Each poll drains the started-for-result queue up to the first match; non-matching entries
    // taken from it are dropped.
    waitUntil { found = generateSequence { shadowOf(main).nextStartedActivityForResult }.firstOrNull { match(it.intent) }; found != null }
    return found!!
}
