// Stand-in for the kotlin-android-extensions synthetic views of layout create_squad_location, written for this app: the ids CreateSquadLocation uses, looked up on its Fragment.
package kotlinx.android.synthetic.main.create_squad_location

import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.it.squads.R
import com.it.squads.roundview.RoundTextView
import com.it.squads.roundview.RoundedImageView

/**
 * Unlike the plugin, these getters keep no view cache, so each access runs findViewById again.
 * requireView throws where the plugin's lookup would return null because the Fragment has no view
 * yet.
 */
val Fragment.etAbout: EditText get() = requireView().findViewById(R.id.etAbout)
val Fragment.tvAboutCount: TextView get() = requireView().findViewById(R.id.tvAboutCount)
val Fragment.tvCreate: TextView get() = requireView().findViewById(R.id.tvCreate)
val Fragment.tvAge: TextView get() = requireView().findViewById(R.id.tvAge)
val Fragment.tvDistance: TextView get() = requireView().findViewById(R.id.tvDistance)
val Fragment.tvLocation: TextView get() = requireView().findViewById(R.id.tvLocation)
val Fragment.tvCategory: TextView get() = requireView().findViewById(R.id.tvCategory)
val Fragment.tvName: TextView get() = requireView().findViewById(R.id.tvName)
val Fragment.ivCategory: ImageView get() = requireView().findViewById(R.id.ivCategory)
val Fragment.rivUserOne: RoundedImageView get() = requireView().findViewById(R.id.rivUserOne)
val Fragment.rivUserTwo: RoundedImageView get() = requireView().findViewById(R.id.rivUserTwo)
val Fragment.rivUserThree: RoundedImageView get() = requireView().findViewById(R.id.rivUserThree)
val Fragment.rivUserFour: RoundedImageView get() = requireView().findViewById(R.id.rivUserFour)
val Fragment.rtvMoreUser: RoundTextView get() = requireView().findViewById(R.id.rtvMoreUser)
val Fragment.ivImage1: ImageView get() = requireView().findViewById(R.id.ivImage1)
val Fragment.ivImage2: ImageView get() = requireView().findViewById(R.id.ivImage2)
val Fragment.ivImage3: ImageView get() = requireView().findViewById(R.id.ivImage3)
val Fragment.ivImage4: ImageView get() = requireView().findViewById(R.id.ivImage4)
val Fragment.ivRLMore: RelativeLayout get() = requireView().findViewById(R.id.ivRLMore)
