/*
 * Contract for a screen that loads server data: it supplies request values, runs hooks before and
 * after each request type, and shows messages or errors with the launcher icon by default.
 */
package com.it.squads.data.getdata

import com.it.squads.R

interface GetDataView {

    fun getData(vararg data: String = arrayOf(""))
    fun initGetData()
    fun showProgress()
    fun checkPreGetData(requestType: String = "")
    fun onPosGetData(requestType: String = "")
    val values: HashMap<String, String>
    fun showMessage(title: String = "", message: String = "", image: Int = R.mipmap.ic_launcher_round)
    fun showError(title: String = "", message: String = "", image: Int = R.mipmap.ic_launcher_round, action: String = "Try Again")
    var getDataViewModel: GetDataViewModel?
}
