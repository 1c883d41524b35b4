/*
 * Handles each update result for a SquadDetails screen, reading and driving it through its public
 * fields and methods. A successful leave-squad result reloads the squad, using a request type
 * picked from how the screen was opened, and then moves to CreateSquadAddUser. Other successes
 * either reload and possibly show a match dialog for notification screens, or mark the screen
 * updated and go back. Failures show an error dialog chosen by errorType, and every path ends with
 * onPostUpdateData.
 */
package com.it.squads.ui

import android.os.Bundle
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.it.squads.MainActivity
import com.it.squads.R
import com.it.squads.chat.SingleChat
import com.it.squads.data.retrofit.model.LiveDataResult
import com.it.squads.dialog.DialogSquadsMatch
import com.it.squads.dto.ChatDTO
import com.it.squads.dto.MatchSquadResponseDTO
import com.it.squads.tasks.BaseUrlTask
import com.it.squads.util.BaseInterface

internal class UpdateResultObserver(private val squadDetails: SquadDetails) : Observer<LiveDataResult> {

    override fun onChanged(result: LiveDataResult) {
        if (result.isSuccess) {
            if (result.requestType == "leave-squad") {
                // Reloads from the source that matches where the screen was opened. Notifications
                // choose by notificationType, and any unknown value falls back to "squad-details".
                val requestType = when (squadDetails.type) {
                    "my-squads-list" -> "my-squad-details"
                    "my-match-squads-list" -> "my-match-squad-details"
                    "notification" -> {
                        when (squadDetails.notificationType) {
                            "match" -> {
                                "my-match-squad-details"
                            }
                            "my_squad" -> {
                                "my-squad-details"
                            }
                            else -> {
                                "squad-details"
                            }
                        }
                    }
                    else -> "squad-details"
                }

                squadDetails.getData(requestType)
                (squadDetails.activity as MainActivity).goToFragment(CreateSquadAddUser(), "CreateSquadAddUser", true)
            } else {
                if (squadDetails.type == "notification") {
                    squadDetails.callGetData()
                    // Requires that a non-leave-squad success on a notification screen carries a
                    // MatchSquadResponseDTO; this cast sits outside the try below, so a different
                    // payload throws ClassCastException here.
                    val dto = result.result.data as MatchSquadResponseDTO
                    // The match dialog appears only when isMatch is exactly the string "yes"; any
                    // other value, including null, does nothing more.
                    if (dto.isMatch == "yes") {
                        try {
                            squadDetails.callGetData()
                            dto.toSquad = squadDetails.squad
                            val dialogSquadsMatch = DialogSquadsMatch(squadDetails.activity!!, object : DialogSquadsMatch.OnDialogListener {
                                override fun onKeepSwapping() {}

                                // Turns the match into a chat. The matched squad takes dto.id as
                                // its id, and both it and the ChatDTO get type "my_match". The
                                // ChatDTO is then serialized to JSON under "json_data" for
                                // SingleChat.
                                override fun onChat() {
                                    val chatDto = ChatDTO()
                                    val squadDTO = dto.squads
                                    squadDTO.id = dto.id
                                    chatDto.fromId = dto.id
                                    chatDto.type = "my_match"
                                    squadDTO.type = "my_match"
                                    chatDto.squadDTO = squadDTO
                                    squadDetails.fragment = SingleChat()
                                    squadDetails.bundle = Bundle()
                                    squadDetails.bundle!!.putString("json_data", Gson().toJson(chatDto))
                                    squadDetails.bundle!!.putString("type", "squads")
                                    squadDetails.fragment!!.arguments = squadDetails.bundle
                                    // Request code 9090, with SquadDetails as the target fragment,
                                    // routes any result from SingleChat back to this screen.
                                    squadDetails.fragment!!.setTargetFragment(squadDetails, 9090)
                                    squadDetails.addFragmentWithoutRemove(R.id.container, squadDetails.fragment!!,
                                            "SingleChat")
                                }
                            }, dto, squadDetails.appSession!!.urls!!)
                            dialogSquadsMatch.show()
                        } catch (e: ArrayIndexOutOfBoundsException) {
                            e.printStackTrace()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                } else {
                    // isUpdate is set before onBackPressed, so it is already true while the back
                    // navigation runs.
                    squadDetails.isUpdate = true
                    squadDetails.activity!!.onBackPressed()
                }
            }
        } else {
            // Error types with no branch here show no dialog but still reach onPostUpdateData.
            when (result.errorType) {

                // 400 and -1 show the server's own message from result.result.message; the other
                // codes use fixed string resources.
                400 -> {
                    squadDetails.dialogOK(squadDetails.activity!!, squadDetails.resources.getString(R.string.whoops),
                            result.result.message)
                }

                BaseInterface.SERVER_ERROR -> {
                    squadDetails.dialogOK(squadDetails.activity!!, squadDetails.resources.getString(R.string.whoops),
                            squadDetails.resources.getString(R.string.server_error))
                }

                BaseInterface.NETWORK_ERROR -> {
                    squadDetails.dialogOK(squadDetails.activity!!, squadDetails.resources.getString(R.string.whoops),
                            squadDetails.resources.getString(R.string.network_error))
                }

                BaseInterface.USER_INFO_MISSING -> {
                    squadDetails.dialogOK(squadDetails.activity!!, squadDetails.resources.getString(R.string.whoops),
                            squadDetails.resources.getString(R.string.user_info_missing))
                }

                BaseInterface.BASE_URL_MISSING -> {
                    // A missing base URL starts BaseUrlTask fetching it and still shows the
                    // generic server error; the failed request is not retried here.
                    BaseUrlTask(squadDetails.activity!!).getData()
                    squadDetails.dialogOK(squadDetails.activity!!, squadDetails.resources.getString(R.string.whoops),
                            squadDetails.resources.getString(R.string.server_error))
                }

                -1 -> {
                    squadDetails.dialogOK(squadDetails.activity!!, squadDetails.resources.getString(R.string.whoops),
                            result.result.message)
                }
            }
        }

        // Runs after both the success and failure branches, so onPostUpdateData sees every result,
        // including leave-squad after navigation has been requested.
        squadDetails.onPostUpdateData(result.requestType)
    }
}
