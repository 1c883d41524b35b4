/*
 * Checks sending and receiving media in a one-to-one chat, signed in with the seeded credentials.
 * A test taps the attachment or more button and answers the picker or camera request with a local
 * file. The app then starts UploadService, which these tests run by hand while waiting for the
 * backend to hold the expected number of image messages. For a received image, a Peer made with
 * another user's token emits a message, and the test follows the ChatActivity intent the app
 * starts for the downloaded file.
 */
package com.it.squads.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.TestBackend
import com.it.squads.chat.upload.UploadService
import com.it.squads.ui.ImageFullViewPagerDialog
import com.it.squads.util.AppSession
import com.it.squads.waitUntil
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatMediaTest : ChatTestBase() {
    /**
     * A 60 by 60 PNG made in memory serves as every image; the sent names end in .jpg, as the
     * tests check.
     */
    private val png = ByteArrayOutputStream().also { Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /**
     * Signs in, then reaches the chat through the drawer and the user list.
     */
    private fun chatWithBob(): Pair<MainActivity, Fragment> {
        val main = signIn("ann@example.com", "password1")
        main.drawer(9)
        return main to main.openChat(R.id.rvUserList, "Bob")
    }

    /** Answers the next screen the chat started for a result, which must do action, with file, as a picker or the camera would. */
    private fun answer(main: MainActivity, action: String, file: File) {
        // Queries on the external images table get a cursor with no rows, and close does nothing,
        // so the app may close it freely.
        shadowOf(app.contentResolver).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, object : BaseCursor() {
            override fun moveToFirst() = false
            override fun close() {}
        })
        var request: ShadowActivity.IntentForResult? = null
        // The request is popped once seen, and its action must match, which tells a gallery pick
        // from a camera capture.
        waitUntil { request = shadowOf(main).nextStartedActivityForResult; request != null }
        assertEquals(action, request!!.intent.action)
        shadowOf(main).receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Runs the upload services the chat started, until the server holds count image messages; answers the last. */
    private fun sentFiles(count: Int): JSONObject {
        // Each pass starts every UploadService intent queued since the last pass, skipping other
        // services, then counts the image messages on the server.
        waitUntil {
            generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == UploadService::class.java.name }
                .forEach { Robolectric.buildService(UploadService::class.java, it).create().startCommand(0, 1) }
            serverMessages().count { it.getString("msg_type") == "image" } == count
        }
        return serverMessages().last()
    }

    @Test fun photosFromTheGalleryAndTheCameraAreCompressedUploadedAndSent() {
        val bob = Peer("seed-token-bob")
        val (main, chat) = chatWithBob()
        chat.find<View>(R.id.ivAttachment).performClick()
        // Item 1 of the attachment list is the gallery, and item 0 below is the camera.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        answer(main, Intent.ACTION_PICK, File(app.cacheDir, "gallery.png").apply { writeBytes(png) })
        val gallery = sentFiles(1).getString("message")
        assertTrue(gallery.endsWith(".jpg"))
        // The peer's socket and the local database must both hold the same file name, and single()
        // also checks that only one message is stored.
        waitUntil { bob.got("privateMessage", gallery) && stored().single().let { it["fileName"] == gallery && it["status"] == "1" } }

        chat.find<View>(R.id.ivAttachment).performClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        // The camera writes to the path the app stored in the session before launching it, so the
        // test puts the PNG there.
        answer(main, MediaStore.ACTION_IMAGE_CAPTURE, File(AppSession.getInstance(app).filePath).apply { writeBytes(png) })
        assertTrue(sentFiles(2).getString("message").endsWith(".jpg"))
        // Each upload is kept as its own file in the backend's file store.
        assertEquals(2, TestBackend.state().getJSONArray("chatFiles").length())
    }

    @Test fun pdfIsUploadedAndSentButAnotherFileIsRefused() {
        val (main, chat) = chatWithBob()
        chat.find<View>(R.id.ivOptionMore).performClick()
        // The text file is refused with a toast and sentFiles(1) later finds only one message, so
        // the refused file was never sent.
        answer(main, Intent.ACTION_CHOOSER, File(app.cacheDir, "notes.txt").apply { writeText("notes") })
        assertEquals(app.getString(R.string.not_pdf), ShadowToast.getTextOfLatestToast())
        chat.find<View>(R.id.ivOptionMore).performClick()
        answer(main, Intent.ACTION_CHOOSER, File(app.cacheDir, "terms.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") })
        assertTrue(sentFiles(1).getString("message").endsWith(".pdf"))
        assertEquals("pdf", stored().single()["messageType"])
    }

    @Test fun receivedImageIsDownloadedOpenedThroughChatActivityAndShownFullScreen() {
        val bob = Peer("seed-token-bob")
        val (main, chat) = chatWithBob()
        // Uploads the PNG straight to the file server on port 3001 to get a stored file name that
        // the message can carry.
        val upload = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "beach.png", RequestBody.create(MediaType.parse("image/png"), png)).build()
        val name = JSONObject(OkHttpClient().newCall(Request.Builder().url("http://$backendIp:3001/upload-file").post(upload).build()).execute().body()!!.string()).getString("file_name")
        // The peer sends that file name as an image message addressed to the signed-in user.
        bob.emit("privateMessage", "to_id" to ANN, "message" to name, "msg_type" to "image", "uuid" to "image-1")

        var opened: Intent? = null
        // The app downloads the file and opens it through ChatActivity; the file at the intent's
        // data path must hold exactly the uploaded bytes.
        waitUntil { opened = generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == ChatActivity::class.java.name }; opened != null }
        assertArrayEquals(png, File(opened!!.data!!.path!!).readBytes())
        waitUntil { stored().single()["status"] == "8" }
        // Created from that intent, ChatActivity passes the file on in an ACTION_VIEW intent typed
        // image/png and finishes at once.
        val viewer = Robolectric.buildActivity(ChatActivity::class.java, opened).create().get()
        val view = shadowOf(viewer).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "image/png"), listOf(view.action, view.type))
        assertTrue(viewer.isFinishing)

        // Tapping the first laid-out row that has an image view opens the full-screen viewer
        // dialog.
        val list = chat.find<RecyclerView>(R.id.rvList)
        (0 until list.childCount).firstNotNullOf { list.getChildAt(it).findViewById<View>(R.id.msg_img) }.performClick()
        assertTrue(ShadowDialog.getLatestDialog() is ImageFullViewPagerDialog)
    }
}
