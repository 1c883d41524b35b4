// Stand-in for the kotlin-android-extensions synthetic views of layout edit_profile, written for this app: the ids EditProfile uses, looked up on its Fragment.
package kotlinx.android.synthetic.main.edit_profile

import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.facebook.login.widget.LoginButton
import com.it.squads.R

/**
 * These getters call findViewById on every access instead of using the per-Fragment cache the
 * plugin generates. requireView throws IllegalStateException when the Fragment has no view, where
 * the plugin returns null and the failure shows only where the value is used.
 */
val Fragment.cvButton: TextView get() = requireView().findViewById(R.id.cvButton)
val Fragment.tvSelectSign: TextView get() = requireView().findViewById(R.id.tvSelectSign)
val Fragment.tvSelectAge: TextView get() = requireView().findViewById(R.id.tvSelectAge)
val Fragment.tvSelectEducation: TextView get() = requireView().findViewById(R.id.tvSelectEducation)
val Fragment.tvFilter: TextView get() = requireView().findViewById(R.id.tvFilter)
val Fragment.tvConnectSocial: TextView get() = requireView().findViewById(R.id.tvConnectSocial)
val Fragment.tvUserMobileNumber: TextView get() = requireView().findViewById(R.id.tvUserMobileNumber)
val Fragment.etLocation: TextView get() = requireView().findViewById(R.id.etLocation)
val Fragment.tvAboutCount: TextView get() = requireView().findViewById(R.id.tvAboutCount)
val Fragment.radioSingle: RadioButton get() = requireView().findViewById(R.id.radioSingle)
val Fragment.radioInRelationship: RadioButton get() = requireView().findViewById(R.id.radioInRelationship)
val Fragment.radioItsComplicated: RadioButton get() = requireView().findViewById(R.id.radioItsComplicated)
val Fragment.radioPreferNot: RadioButton get() = requireView().findViewById(R.id.radioPreferNot)
val Fragment.radioSmokeNo: RadioButton get() = requireView().findViewById(R.id.radioSmokeNo)
val Fragment.radioSmokeYes: RadioButton get() = requireView().findViewById(R.id.radioSmokeYes)
val Fragment.radioSmokeSocially: RadioButton get() = requireView().findViewById(R.id.radioSmokeSocially)
val Fragment.radioSmokePreferNot: RadioButton get() = requireView().findViewById(R.id.radioSmokePreferNot)
val Fragment.radioSmokeWeedNo: RadioButton get() = requireView().findViewById(R.id.radioSmokeWeedNo)
val Fragment.radioSmokeWeedYes: RadioButton get() = requireView().findViewById(R.id.radioSmokeWeedYes)
val Fragment.radioSmokeWeedSocially: RadioButton get() = requireView().findViewById(R.id.radioSmokeWeedSocially)
val Fragment.radioSmokeWeedPreferNot: RadioButton get() = requireView().findViewById(R.id.radioSmokeWeedPreferNot)
val Fragment.radioDrinkNo: RadioButton get() = requireView().findViewById(R.id.radioDrinkNo)
val Fragment.radioDrinkYes: RadioButton get() = requireView().findViewById(R.id.radioDrinkYes)
val Fragment.radioDrinkSocially: RadioButton get() = requireView().findViewById(R.id.radioDrinkSocially)
val Fragment.radioDrinkPreferNot: RadioButton get() = requireView().findViewById(R.id.radioDrinkPreferNot)
val Fragment.ivCurrentLocation: ImageView get() = requireView().findViewById(R.id.ivCurrentLocation)
val Fragment.fbLoginButton: LoginButton get() = requireView().findViewById(R.id.fbLoginButton)
val Fragment.etEmail: EditText get() = requireView().findViewById(R.id.etEmail)
val Fragment.etAbout: EditText get() = requireView().findViewById(R.id.etAbout)
