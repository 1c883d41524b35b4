/*
 * Declares the hooks a screen implements to start, pre-check and finish update requests, and
 * exposes its value map and view model.
 */
package com.it.squads.data.updatedata

interface UpdateDataView {
    //updateData view interface

    fun initUpdateData()
    fun checkPreUpdateData(requestType:String="")
    fun onPostUpdateData(requestType:String="")
    val upValues: HashMap<String, String>

    var updateDataViewModel: UpdateDataViewModel?
}
