/*
 * Handles clicks on rows of the invite list for the owning InviteFriend screen. The row's UserDTO
 * is found by position in inviteFriendAdapter's list, and the type string picks the action. Image
 * and new_message build a Bundle with JSON data and add a profile or chat fragment over the
 * current one. Sending and unsending an invitation share one pattern: clear upValues, fill in the
 * token and request keys, call checkPreUpdateData with the action name, then pass the same values
 * to updateDataViewModel.updateData. Unsending runs only after a confirm dialog.
 */
package com.it.squads.ui

import android.os.Bundle
import android.view.View

import com.google.gson.Gson
import com.it.squads.R
import com.it.squads.chat.SingleChat
import com.it.squads.dialog.DialogConfirm
import com.it.squads.dto.ChatDTO
import com.it.squads.dto.UserDTO
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities

internal class InviteFriendClickListener (private val inviteFriend: InviteFriend) : OnClickListenerApp.OnClickCallbackType{
    override fun onClicked(view: View?, type: String?, position: Int) {
        // Throws if position is out of range or the entry is not a UserDTO; any other type value
        // does nothing.
        val dto: UserDTO = inviteFriend.inviteFriendAdapter.list[position] as UserDTO
        when (type) {
            "image" -> {
                inviteFriend.bundle = Bundle()
                inviteFriend.fragment = UserProfile()
                // Here the DTO is serialized as is; its id is not overwritten with userId.
                inviteFriend.bundle!!.putString("json_data", Gson().toJson(dto))
                inviteFriend.bundle!!.putString("type", "other")
                inviteFriend.fragment!!.arguments = inviteFriend.bundle
                inviteFriend.fragment!!.setTargetFragment(inviteFriend, 9090)
                inviteFriend.addFragmentWithoutRemove(R.id.container,
                    inviteFriend.fragment!!, "UserProfile")
            }
            "new_message" -> {
                val chatDto = ChatDTO()
                // A user without images opens the chat with no image.
                chatDto.fromImage = dto.imageList.firstOrNull()?.image.orEmpty()
                // First and last names are joined with one space before upperCaseFirst is applied
                // to the whole string.
                chatDto.fromName = Utilities.upperCaseFirst("${dto.firstName} ${dto.lastName}")
                // The chat is keyed by the other user's userId, not by dto.id.
                chatDto.fromId = dto.userId
                inviteFriend.fragment = SingleChat()
                inviteFriend.bundle = Bundle()
                inviteFriend.bundle!!.putString("json_data", Gson().toJson(chatDto))
                inviteFriend.bundle!!.putString("type", "user")
                inviteFriend.fragment!!.arguments = inviteFriend.bundle
                inviteFriend.fragment!!.setTargetFragment(inviteFriend,
                    9090
                )
                inviteFriend.addFragmentWithoutRemove(R.id.container,
                    inviteFriend.fragment!!, "SingleChat")
            }
            "add_fremd" -> {
                // Clearing first keeps keys from an earlier request, such as status or
                // invitation_id, out of this one.
                inviteFriend.upValues.clear()
                // Requires a logged-in session; a null appSession or user throws here.
                inviteFriend.upValues["token"] = inviteFriend.appSession!!.user!!.token
                // The invitation goes to dto.id, whereas the chat above uses dto.userId.
                inviteFriend.upValues["to_id"] = dto.id
                // Called with the same action name before updateData, so both see the same
                // request.
                inviteFriend.checkPreUpdateData("send-invitation")
                inviteFriend.updateDataViewModel!!.updateData(
                    inviteFriend.upValues, inviteFriend.appSession!!, inviteFriend.utilities!!,
                    "send-invitation"
                )
            }
            "deleted" -> {
                DialogConfirm(
                    inviteFriend.activity!!, inviteFriend.resources.getString(R.string.are_you_sure_you_want_to_unsend),
                    object :
                        DialogConfirm.OnDialogConfirmListener {
                        override fun onYes() {
                            // The map is rebuilt inside onYes, so its contents reflect the state
                            // at confirm time, not when the dialog opened.
                            inviteFriend.upValues.clear()
                            inviteFriend.upValues["token"] = inviteFriend.appSession!!.user!!.token
                            inviteFriend.upValues["status"] = "deleted"
                            // The invitation is found by its own invitationID, not by the user's
                            // id.
                            inviteFriend.upValues["invitation_id"] = dto.invitationID
                            inviteFriend.checkPreUpdateData("update-invitation-status")
                            inviteFriend.updateDataViewModel!!.updateData(
                                inviteFriend.upValues, inviteFriend.appSession!!, inviteFriend.utilities!!,
                                "update-invitation-status"
                            )
                        }

                        override fun onNo() {}
                    }
                ).show()
            }
        }
    }
}
