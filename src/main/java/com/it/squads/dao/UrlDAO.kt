/*
 * Parses plain status replies into a ResultDTO that is never null. Both methods run the same
 * steps: they start from a failure code of -1 and a generic message, then replace both with the
 * reply's "status" and "message" when the text is a JSON object. A non-object reply or a parsing
 * exception keeps -1 and puts the raw response into the message, along with the exception text for
 * exceptions, so callers can show or log it.
 */
package com.it.squads.dao

import com.it.squads.dto.ResultDTO

import org.json.JSONObject
import org.json.JSONTokener

class UrlDAO {
    fun parseUrls(response: String): ResultDTO {
        val dto = ResultDTO()
        dto.statusCode = -1
        dto.message = "Whoops! Something is happen unexpectedly. Please try again."

        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                val jsonObject = JSONObject(response)
                // optInt gives 0 when "status" is missing or not numeric, so an object such as
                // {"message":"x"} yields 0 rather than -1.
                dto.statusCode = jsonObject.optInt("status")
                dto.message = jsonObject.optString("message")
            } else {
                dto.statusCode = -1
                dto.message = "Whoops! Something is happen unexpectedly. Response is not in proper format." + "\n" +
                        "Response : " + response
            }
        } catch (e: Exception) {
            e.printStackTrace()
            dto.statusCode = -1
            dto.message = "Whoops! Something is happen unexpectedly. Exception in data parsing." + "\n" +
                    e.message + "\n" +
                    "Response : " + response
        }

        return dto
    }

    /**
     * Same logic as parseUrls but kept as a separate copy, so changing one leaves the other as it
     * is.
     */
    fun parseCheck(response: String): ResultDTO {
        val dto = ResultDTO()
        dto.statusCode = -1
        dto.message = "Whoops! Something is happen unexpectedly. Please try again."

        try {
            if (JSONTokener(response).nextValue() is JSONObject) {
                val jsonObject = JSONObject(response)
                dto.statusCode = jsonObject.optInt("status")
                dto.message = jsonObject.optString("message")
            } else {
                dto.statusCode = -1
                dto.message = "Whoops! Something is happen unexpectedly. Response is not in proper format." + "\n" +
                        "Response : " + response
            }
        } catch (e: Exception) {
            e.printStackTrace()
            dto.statusCode = -1
            dto.message = "Whoops! Something is happen unexpectedly. Exception in data parsing." + "\n" +
                    e.message + "\n" +
                    "Response : " + response
        }

        return dto
    }
}
