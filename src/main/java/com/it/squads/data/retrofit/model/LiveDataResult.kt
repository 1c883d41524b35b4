/*
 * Carries one request outcome through LiveData: the echoed request type and params, success and
 * error fields, progress, the parsed result and a default connectivity message.
 */
package com.it.squads.data.retrofit.model

import com.it.squads.dto.ResultDTO

class LiveDataResult {
    var isSuccess: Boolean = false
    var isComplete: Boolean = false
    var errorType: Int = 0
    var progress: Int = 0
    var result: ResultDTO = ResultDTO()
    var requestType: String = ""
    var message: String = "Problem retrieving data from server due to connectivity issue."
    var params: Array<String> = arrayOf("")
}
