// Stand-in for the kotlin-android-extensions synthetic views of layout notification, written for this app: the ids Notification uses, looked up on its Fragment.
package kotlinx.android.synthetic.main.notification

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.it.squads.R

/**
 * No cache here, and requireView throws when there is no view, where the plugin yields null.
 */
val Fragment.ivDrawerToggle: ImageView get() = requireView().findViewById(R.id.ivDrawerToggle)
val Fragment.ivErrorImage: ImageView get() = requireView().findViewById(R.id.ivErrorImage)
val Fragment.cvDeleteAll: TextView get() = requireView().findViewById(R.id.cvDeleteAll)
val Fragment.tvRetry: TextView get() = requireView().findViewById(R.id.tvRetry)
val Fragment.tvTitle: TextView get() = requireView().findViewById(R.id.tvTitle)
val Fragment.tvMessage: TextView get() = requireView().findViewById(R.id.tvMessage)
val Fragment.swipeRefreshLayout: SwipeRefreshLayout get() = requireView().findViewById(R.id.swipeRefreshLayout)
val Fragment.rvList: RecyclerView get() = requireView().findViewById(R.id.rvList)
val Fragment.llMessageMain: LinearLayout get() = requireView().findViewById(R.id.llMessageMain)
val Fragment.llLoading: LinearLayout get() = requireView().findViewById(R.id.llLoading)
