// Stand-in for the kotlin-android-extensions synthetic views of layout dialog_squad_created, written for this app: the ids DialogSquadsCreated uses, looked up on its Dialog.
package kotlinx.android.synthetic.main.dialog_squad_created

import android.app.Dialog
import android.widget.ImageView
import com.it.squads.R

val Dialog.ivCategory: ImageView get() = findViewById(R.id.ivCategory)
val Dialog.ivImage1: ImageView get() = findViewById(R.id.ivImage1)
val Dialog.ivImage2: ImageView get() = findViewById(R.id.ivImage2)
val Dialog.ivImage3: ImageView get() = findViewById(R.id.ivImage3)
val Dialog.ivImage4: ImageView get() = findViewById(R.id.ivImage4)
