/*
 * Routes clicks on friend request rows to actions on the owning InviteFriend screen. Each click
 * looks up the row's UserDTO by position in the request adapter's list, then switches on the type
 * string. Accept and reject update the status at once and record the row position, unsend waits
 * for a confirm dialog first, and a tap on the image opens that user's profile on top of the
 * current fragment.
 */
package com.it.squads.ui

import android.os.Bundle
import android.view.View

import com.google.gson.Gson
import com.it.squads.R
import com.it.squads.dialog.DialogConfirm
import com.it.squads.dto.UserDTO
import com.it.squads.util.OnClickListenerApp

internal class FriendRequestClickListener (private val friend:InviteFriend) : OnClickListenerApp.OnClickCallbackType{
    override fun onClicked(view: View?, type: String?, position: Int) {
        // Position must be a valid index into the adapter list, and the entry must be a UserDTO,
        // or this line throws; unmatched types do nothing after the lookup.
        val dto: UserDTO = friend.mFriendRequestAdapter.list[position] as UserDTO
        when (type) {
            "accepted" -> {
                friend.updateStatus(dto, "accepted")
                friend.removedItem = position
            }
            "rejected" -> {
                friend.updateStatus(dto, "rejected")
                friend.removedItem = position
            }
            "image" -> {
                friend.bundle = Bundle()
                friend.fragment = UserProfile()
                // Copies userId into id before serializing, so the JSON sent to the profile
                // carries the user's id in its id field.
                dto.id = dto.userId
                friend.bundle!!.putString("json_data", Gson().toJson(dto))
                friend.bundle!!.putString("type", "other")
                friend.fragment!!.arguments = friend.bundle
                friend.fragment!!.setTargetFragment(friend, 9090)
                // Adds the profile without removing the current fragment, tagged "UserProfile",
                // with this screen as its target.
                friend.addFragmentWithoutRemove(R.id.container,
                    friend.fragment!!, "UserProfile")
            }
            "deleted" -> {
                // Nothing changes until the user confirms; choosing no leaves the request and
                // removedItem untouched.
                DialogConfirm(
                    friend.activity!!, friend.resources.getString(R.string.are_you_sure_you_want_to_unsend),
                    object :
                        DialogConfirm.OnDialogConfirmListener {
                        override fun onYes() {
                            friend.updateStatus(dto, "deleted")
                            friend.removedItem = position
                        }

                        override fun onNo() {}
                    }
                ).show()
            }
        }
    }
}
