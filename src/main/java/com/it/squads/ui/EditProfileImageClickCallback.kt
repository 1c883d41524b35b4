/*
 * Handles taps on the profile's image grid. A remove tap on a filled slot deletes that image,
 * appends an empty "add" slot so the list keeps its size, and lowers the image count. Any other
 * tap records the next free slot and opens the image picker.
 */
package com.it.squads.ui

import android.view.View
import com.it.squads.R
import com.it.squads.dialog.DialogImagePicker
import com.it.squads.dto.UtilityDTO
import com.it.squads.util.OnClickListenerApp

internal class EditProfileImageClickCallback(val profile: EditProfile) : OnClickListenerApp.OnClickCallback {
    override fun onClicked(view: View, position: Int) {
        try {
            if (view.id == R.id.rivRemove) {
                // The remove tap acts only on a slot that holds an image, and a tap on an empty
                // slot is ignored.
                val isEmptyImage = profile.imageList[position].image.isEmpty()
                if (!isEmptyImage) {
                    profile.imageList.removeAt(position)
                    profile.imageList.add(UtilityDTO().apply {
                        image = ""
                        type = "add"
                    })
                    // resetImageList runs after the list change so the grid shows the new order.
                    profile.resetImageList()
                    profile.profileImageCount--
                    profile.selectedImagePosition = profile.profileImageCount
                }
            } else {
                profile.selectedImagePosition = profile.profileImageCount
                DialogImagePicker(profile.activity!!, EditProfileImagePickerListener(this)).show()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
