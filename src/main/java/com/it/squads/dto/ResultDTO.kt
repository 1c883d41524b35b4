/*
 * Holds a generic result: a status code, a message, and untyped data or lists. It pages 10 items
 * by default.
 */
package com.it.squads.dto

import java.util.ArrayList

class ResultDTO {
    var data: Any? = null
    var message: String = ""
    var statusCode = -1
    var pageSize = 10
    var list: ArrayList<Any> = arrayListOf()

    var fileName: String = ""
    var content: String = ""
    var subList = arrayListOf<Any>()
    var myFriendList = arrayListOf<Any>()
}
