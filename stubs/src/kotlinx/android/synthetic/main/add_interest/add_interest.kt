// Stand-in for the kotlin-android-extensions synthetic views of layout add_interest, written for this app: the ids AddInterest uses, looked up on its Fragment.
package kotlinx.android.synthetic.main.add_interest

import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.it.squads.R

/**
 * Each access looks the view up anew, and requireView throws IllegalStateException before the view
 * exists. The plugin caches found views and gives null then.
 */
val Fragment.cvButton: TextView get() = requireView().findViewById(R.id.cvButton)
val Fragment.tvTitle: TextView get() = requireView().findViewById(R.id.tvTitle)
val Fragment.tvMessage: TextView get() = requireView().findViewById(R.id.tvMessage)
val Fragment.tvRetry: TextView get() = requireView().findViewById(R.id.tvRetry)
val Fragment.ivSearch: ImageView get() = requireView().findViewById(R.id.ivSearch)
val Fragment.ivErrorImage: ImageView get() = requireView().findViewById(R.id.ivErrorImage)
val Fragment.etSearch: EditText get() = requireView().findViewById(R.id.etSearch)
val Fragment.rvList: RecyclerView get() = requireView().findViewById(R.id.rvList)
val Fragment.llMessageMain: LinearLayout get() = requireView().findViewById(R.id.llMessageMain)
val Fragment.llLoading: LinearLayout get() = requireView().findViewById(R.id.llLoading)
val Fragment.scrollView: ScrollView get() = requireView().findViewById(R.id.scrollView)
