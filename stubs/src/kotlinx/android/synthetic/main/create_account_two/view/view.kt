// Stand-in for the kotlin-android-extensions synthetic views of layout create_account_two, written for this app: the ids CreateAccountTwo uses, looked up on its View.
package kotlinx.android.synthetic.main.create_account_two.view

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.it.squads.R

val View.ivPassword: ImageView get() = findViewById(R.id.ivPassword)
val View.cvSubmit: TextView get() = findViewById(R.id.cvSubmit)
val View.etPassword: EditText get() = findViewById(R.id.etPassword)
val View.etConfirmPassword: EditText get() = findViewById(R.id.etConfirmPassword)
