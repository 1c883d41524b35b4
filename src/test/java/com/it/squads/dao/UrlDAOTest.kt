/*
 * Checks that UrlDAO's parsers turn a JSON object reply into its status and message, and give
 * statusCode -1 with an explaining message for a top-level array or truncated JSON.
 */
package com.it.squads.dao

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlDAOTest {
    @Test fun objectReplyGivesItsStatusAndMessage() {
        val dto = UrlDAO().parseCheck("""{"status":200,"message":"Saved"}""")
        assertEquals(200, dto.statusCode)
        assertEquals("Saved", dto.message)
    }

    @Test fun nonObjectAndUnparsableRepliesGiveMinusOne() {
        // Only part of each failure message is checked, through contains.
        val array = UrlDAO().parseUrls("[1,2]")
        assertEquals(-1, array.statusCode)
        assertTrue(array.message.contains("not in proper format"))
        val broken = UrlDAO().parseCheck("{\"status\":")
        assertEquals(-1, broken.statusCode)
        assertTrue(broken.message.contains("Exception in data parsing"))
    }
}
