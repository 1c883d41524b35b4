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

internal class InviteFriendClickListener (private val friend: InviteFriend) : OnClickListenerApp.OnClickCallbackType{
    override fun onClicked(view: View?, callfrom: String?, position: Int) {
        // Position must index the invite adapter's list; the cast fails if the item is not a
        // UserDTO.
        val dto: UserDTO = friend.inviteFriendAdapter.list[position] as UserDTO
        when (callfrom) {
            "image" -> {
                friend.bundle = Bundle()
                friend.fragment = UserProfile()
                dto.id = dto.id
                friend.bundle!!.putString("json_data", Gson().toJson(dto))
                friend.bundle!!.putString("type", "other")
                friend.fragment!!.arguments = friend.bundle
                friend.fragment!!.setTargetFragment(friend, 9090)
                friend.addFragmentWithoutRemove(R.id.container,
                    friend.fragment!!, "UserProfile")
            }
            "new_message" -> {
                val chatDto = ChatDTO()
                // A user without images opens the chat with no image.
                chatDto.fromImage = dto.imageList.firstOrNull()?.image.orEmpty()
                chatDto.fromName = Utilities.upperCaseFirst("${dto.firstName} ${dto.lastName}")
                chatDto.fromId = dto.userId
                friend.fragment = SingleChat()
                friend.bundle = Bundle()
                friend.bundle!!.putString("json_data", Gson().toJson(chatDto))
                friend.bundle!!.putString("type", "user")
                friend.fragment!!.arguments = friend.bundle
                friend.fragment!!.setTargetFragment(friend,
                    9090
                )
                friend.addFragmentWithoutRemove(R.id.container,
                    friend.fragment!!, "SingleChat")
            }
            "add_fremd" -> {
                // upValues is shared by every request, so it is cleared first to drop keys left by
                // an earlier call.
                friend.upValues.clear()
                friend.upValues["token"] = friend.appSession!!.user!!.token
                friend.upValues["to_id"] = dto.id
                // Runs before updateData with the same action name so InviteFriend can prepare for
                // that response.
                friend.checkPreUpdateData("send-invitation")
                friend.updateDataViewModel!!.updateData(
                    friend.upValues, friend.appSession!!, friend.utilities!!,
                    "send-invitation"
                )
            }
            "deleted" -> {
                DialogConfirm(
                    friend.activity!!, friend.resources.getString(R.string.are_you_sure_you_want_to_unsend),
                    object :
                        DialogConfirm.OnDialogConfirmListener {
                        // The invitation is withdrawn only after the user confirms; onNo sends
                        // nothing.
                        override fun onYes() {
                            friend.upValues.clear()
                            friend.upValues["token"] = friend.appSession!!.user!!.token
                            friend.upValues["status"] = "deleted"
                            friend.upValues["invitation_id"] = dto.invitationID
                            friend.checkPreUpdateData("update-invitation-status")
                            friend.updateDataViewModel!!.updateData(
                                friend.upValues, friend.appSession!!, friend.utilities!!,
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
