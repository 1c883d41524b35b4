/*
 * Drives StartActivity's account screens as a user would, by clicking views and typing into fields
 * of fragments found by tag. Results are checked in the session, in dialogs and toasts, and in the
 * backend's stored users. Before each test the backend and the app's singletons are reset, the
 * user and the Facebook account are cleared, the phone-state permission is granted, and the
 * activity runs until Welcome is shown and the server settings have arrived. click returns the
 * next fragment, so a test can chain from screen to screen.
 */
package com.it.squads.account

import android.Manifest
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.facebook.FacebookSdk
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.StartActivity
import com.it.squads.TestBackend
import com.it.squads.dialog.DialogConfirm
import com.it.squads.dialog.DialogEmailMobile
import com.it.squads.dialog.DialogOK
import com.it.squads.dialog.DialogValidation
import com.it.squads.util.AppSession
import com.it.squads.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Account jobs hosted by StartActivity: sign in, sign up, Facebook, forgot password, terms pages, exit. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * The session is read anew on each access because TestBackend.reset replaces the AppSession
     * instance.
     */
    private val session get() = AppSession.getInstance(application)
    private lateinit var activity: StartActivity

    @Before fun startAtWelcome() {
        TestBackend.reset()
        // Without a user, start-up goes to Welcome instead of signing in again.
        session.user = null
        // With no account set, a Facebook login is answered as cancelled, which the first click in
        // the Facebook sign-up test expects.
        FacebookSdk.account = null
        // The sign-in test that denies this permission shows that sign-in asks for it; granting it
        // up front lets a click go straight through.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // Waiting for session.urls as well ensures the settings request has finished before any
        // test clicks.
        waitUntil { screen("Welcome") != null && session.urls != null }
    }

    /**
     * Only a fragment whose view exists counts, so a fragment that has been added but not yet
     * created reads as absent.
     */
    private fun screen(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.view != null }

    /**
     * With next given, this waits until that tagged screen has a view and returns it; without
     * next, it returns null and leaves any waiting to the caller.
     */
    private fun Fragment.click(id: Int, next: String? = null): Fragment? {
        requireView().findViewById<View>(id).performClick()
        if (next != null) waitUntil { screen(next) != null }
        return next?.let { screen(it) }
    }

    private fun Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)

    private fun text(id: Int) = application.getString(id)

    /**
     * Reads the field names shown in the latest validation dialog, one per row and in row order,
     * so a test can compare the exact list of bad fields.
     */
    private fun validationRows(): List<String> {
        val rows = (ShadowDialog.getLatestDialog() as DialogValidation).findViewById<LinearLayout>(R.id.llValidation)
        return (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }
    }

    private fun waitForMainActivity() = waitUntil { shadowOf(activity).nextStartedActivity?.component?.className == MainActivity::class.java.name }

    private fun users() = TestBackend.state().getJSONArray("users").let { users -> (0 until users.length()).map { users.getJSONObject(it) } }

    /**
     * The email key is left out entirely when email is null, which makes the sign-up test's app
     * prompt for one.
     */
    private fun facebookAccount(id: String, email: String?) = JSONObject().put("id", id).put("name", "Eve Moss").put("first_name", "Eve")
        .put("last_name", "Moss").put("picture", JSONObject().put("data", JSONObject().put("url", "http://example.com/eve.png")))
        .apply { if (email != null) put("email", email) }

    @Test fun signInWithEmailLandsInMainActivity() {
        val logIn = screen("Welcome")!!.click(R.id.cvLogin, "LogIn")!!
        logIn.type(R.id.retEmail, "ann@example.com")
        logIn.type(R.id.etPassword, "password1")
        logIn.click(R.id.cvLogin)
        waitForMainActivity()
        assertEquals("seed-token-ann", session.user!!.token)
        assertEquals("password1", session.password)
        // The password is held in the session, but no value in the AppSession preferences file may
        // contain it in plain text.
        assertTrue(application.getSharedPreferences("${application.packageName}.AppSession", 0).all.values.none { "password1" in it.toString() })
        // StartActivity finishes after handing off to MainActivity.
        assertTrue(activity.isFinishing)
    }

    @Test fun signInStaysTappableAfterAMissingTokenAndADismissedPermissionPrompt() {
        val logIn = screen("Welcome")!!.click(R.id.cvLogin, "LogIn")!!
        logIn.type(R.id.retEmail, "ann@example.com")
        logIn.type(R.id.etPassword, "password1")
        // An empty notification token stops sign-in with a validation message before any server
        // call.
        session.fcmToken = ""
        logIn.click(R.id.cvLogin)
        assertEquals(text(R.string.notification_id_validation), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.toString())
        // Denying the permission and then answering the request with empty arrays acts as a
        // dismissed prompt, which Android reports with empty arrays; after the grant, the next
        // click must still sign in.
        shadowOf(application).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        logIn.click(R.id.cvLogin)
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(), intArrayOf())
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        logIn.click(R.id.cvLogin)
        waitForMainActivity()
        assertEquals("seed-token-ann", session.user!!.token)
    }

    @Test fun signInListsBadFieldsAndShowsTheServerMessage() {
        val logIn = screen("Welcome")!!.click(R.id.cvLogin, "LogIn")!!
        // An empty email and a four-character password list both fields, with email first.
        logIn.type(R.id.etPassword, "pass")
        logIn.click(R.id.cvLogin)
        assertEquals(listOf(text(R.string.email_address), text(R.string.password_invalid)), validationRows())
        // A missing @ and an empty password give the invalid-email and empty-password rows, so the
        // messages tell an empty field from a malformed one.
        logIn.type(R.id.retEmail, "ann.example.com")
        logIn.type(R.id.etPassword, "")
        logIn.click(R.id.cvLogin)
        assertEquals(listOf(text(R.string.email_invalid), text(R.string.password)), validationRows())
        logIn.type(R.id.retEmail, "ann@example.com")
        // Both fields pass the local checks but the password differs from the seed, so the server
        // refuses it and its message appears in a DialogOK.
        logIn.type(R.id.etPassword, "password9")
        logIn.click(R.id.cvLogin)
        waitUntil { (ShadowDialog.getLatestDialog() as? DialogOK)?.isShowing == true }
        assertEquals("The password is incorrect. Forgot it? Reset Password",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.toString())
    }

    @Test fun signUpWithEmailRefusesMismatchedPasswordsThenCreatesTheAccount() {
        // Sign-up spans two screens: the email on the first, and the password and its confirmation
        // on the second.
        val first = screen("Welcome")!!.click(R.id.llSignUp, "CreateAccountOne")!!
        first.type(R.id.retEmail, "eve@example.com")
        val second = first.click(R.id.cvNext, "CreateAccountTwo")!!
        second.type(R.id.etPassword, "password5")
        second.type(R.id.etConfirmPassword, "password6")
        second.click(R.id.cvSubmit)
        // The mismatch is caught locally and listed alone; the later single() check shows this
        // attempt made no account.
        assertEquals(listOf(text(R.string.password_not_match)), validationRows())
        second.type(R.id.etConfirmPassword, "password5")
        second.click(R.id.cvSubmit)
        waitForMainActivity()
        val created = users().single { it.getString("email") == "eve@example.com" }
        // The backend's state keeps the password exactly as it was sent.
        assertEquals("password5", created.getString("password"))
        assertEquals(created.getString("token"), session.user!!.token)
    }

    @Test fun facebookSignUpAsksForTheMissingEmailOnceAndSendsTheInviteCode() {
        val welcome = screen("Welcome")!!
        // This first click runs with the cleared account, so it ends in the cancel toast.
        welcome.click(R.id.tvFacebook)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Login cancelled by user!" }
        FacebookSdk.account = facebookAccount("fb-eve", null)
        welcome.click(R.id.tvFacebook)
        waitUntil { ShadowDialog.getLatestDialog() is DialogEmailMobile }
        runCatching { waitUntil(2) { false } } // gives a second prompt time to show, if one comes
        // Counting every DialogEmailMobile shown so far checks that the missing email is asked for
        // once and not twice.
        val prompts = ShadowDialog.getShownDialogs().filterIsInstance<DialogEmailMobile>()
        assertEquals(1, prompts.size)
        prompts[0].findViewById<EditText>(R.id.etEmail).setText("eve@example.com")
        prompts[0].findViewById<EditText>(R.id.etCode).setText("SQUAD7")
        // The new record must carry the typed email, the Facebook id as its social key, and the
        // invite code.
        prompts[0].findViewById<View>(R.id.rtvSubmit).performClick()
        waitForMainActivity()
        val created = users().single { it.getString("email") == "eve@example.com" }
        assertEquals(listOf("fb-eve", "SQUAD7"), listOf(created.getString("social_key"), created.getString("invite_code")))
        assertEquals(created.getString("token"), session.user!!.token)
    }

    @Test fun facebookSignInFromSignUpLinksTheRegisteredAccount() {
        FacebookSdk.account = facebookAccount("fb-ann", "ann@example.com")
        // A Facebook login from the sign-up screen with an email that already has an account signs
        // in to that account; single() below shows no second record was made.
        screen("Welcome")!!.click(R.id.llSignUp, "CreateAccountOne")!!.click(R.id.tvFacebook)
        waitForMainActivity()
        assertEquals("seed-token-ann", session.user!!.token)
        val ann = users().single { it.getString("email") == "ann@example.com" }
        // Linking stores the Facebook id and this device's notification token on the existing
        // record.
        assertEquals(listOf("fb-ann", session.fcmToken), listOf(ann.getString("social_key"), ann.getString("notification_key")))
    }

    @Test fun forgotPasswordShowsTheServerMessage() {
        // The forgot-password link reuses the CreateAccountOne screen for entering the email.
        val forgot = screen("Welcome")!!.click(R.id.cvLogin, "LogIn")!!.click(R.id.tvForgotPassword, "CreateAccountOne")!!
        forgot.type(R.id.retEmail, "ann@example.com")
        forgot.click(R.id.cvNext)
        // The server's reply appears in a snackbar, found through the material library's
        // snackbar_text id.
        waitUntil { activity.findViewById<TextView>(R.id.snackbar_text)?.text?.toString() == "We have sent password reset instructions to ann@example.com." }
        // After the request, the email screen is popped and LogIn is back on top.
        assertTrue(screen("CreateAccountOne") == null && screen("LogIn") != null)
    }

    /**
     * Fires the clickable span at index in a screen's terms link, as a tap on that part of the
     * text would, and checks that the page opened with the matching type argument.
     */
    private fun openPage(host: Fragment, index: Int, type: String): Fragment {
        val link = host.requireView().findViewById<TextView>(R.id.tvTCPP)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java)[index].onClick(link)
        waitUntil { screen("TCPP") != null }
        return screen("TCPP")!!.also { assertEquals(type, it.requireArguments().getString("type")) }
    }

    @Test fun termsAndPrivacyPagesOpenFromLogInAndSignUp() {
        // Span 0 is the terms page and span 1 the privacy page; the page's text must load before
        // the test goes back.
        val terms = openPage(screen("Welcome")!!.click(R.id.cvLogin, "LogIn")!!, 0, "terms_condition")
        waitUntil { terms.requireView().findViewById<TextView>(R.id.tvTCPP).text.startsWith("Terms & Conditions") }
        // Back closes the page and returns to LogIn, whose sign-up link is used next.
        activity.onBackPressed()
        waitUntil { screen("TCPP") == null }
        openPage(screen("LogIn")!!.click(R.id.llSignUp, "CreateAccountOne")!!, 1, "privacy_policy")
    }

    @Test fun backOnWelcomeAsksBeforeExiting() {
        // Back on Welcome opens a confirmation instead of closing at once.
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as DialogConfirm
        assertEquals(text(R.string.exit_confirm), dialog.findViewById<TextView>(R.id.tvMessage).text.toString())
        // The second button confirms, which finishes the activity.
        dialog.findViewById<View>(R.id.tvButton2).performClick()
        assertTrue(activity.isFinishing)
    }
}
