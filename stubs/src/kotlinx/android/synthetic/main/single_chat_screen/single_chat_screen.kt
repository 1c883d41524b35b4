// Stand-in for the kotlin-android-extensions synthetic views of layout single_chat_screen, written for this app: the ids SingleChat uses, looked up on its Fragment.
package kotlinx.android.synthetic.main.single_chat_screen

import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.it.squads.R
import com.it.squads.roundview.RoundTextView

/**
 * Every getter repeats findViewById without the plugin's cache. With no Fragment view, requireView
 * throws IllegalStateException instead of giving the plugin's null.
 */
val Fragment.rvList: RecyclerView get() = requireView().findViewById(R.id.rvList)
val Fragment.ivScrollTop: ImageView get() = requireView().findViewById(R.id.ivScrollTop)
val Fragment.ivScrollBottom: ImageView get() = requireView().findViewById(R.id.ivScrollBottom)
val Fragment.ivOptionBack: ImageView get() = requireView().findViewById(R.id.ivOptionBack)
val Fragment.ivOptionBack2: ImageView get() = requireView().findViewById(R.id.ivOptionBack2)
val Fragment.ivOptionMore: ImageView get() = requireView().findViewById(R.id.ivOptionMore)
val Fragment.ivAttachment: ImageView get() = requireView().findViewById(R.id.ivAttachment)
val Fragment.ivDelete: ImageView get() = requireView().findViewById(R.id.ivDelete)
val Fragment.ivProfile: ImageView get() = requireView().findViewById(R.id.ivProfile)
val Fragment.tvButton: RoundTextView get() = requireView().findViewById(R.id.tvButton)
val Fragment.ivStatus: RoundTextView get() = requireView().findViewById(R.id.ivStatus)
val Fragment.tvName: TextView get() = requireView().findViewById(R.id.tvName)
val Fragment.tvDisableChat: TextView get() = requireView().findViewById(R.id.tvDisableChat)
val Fragment.tvCount: TextView get() = requireView().findViewById(R.id.tvCount)
val Fragment.tvStatus: TextView get() = requireView().findViewById(R.id.tvStatus)
val Fragment.tvCategory: TextView get() = requireView().findViewById(R.id.tvCategory)
val Fragment.llSendMessage: LinearLayout get() = requireView().findViewById(R.id.llSendMessage)
val Fragment.llHeader2: LinearLayout get() = requireView().findViewById(R.id.llHeader2)
val Fragment.llSquadImage: LinearLayout get() = requireView().findViewById(R.id.llSquadImage)
val Fragment.etMessage: EditText get() = requireView().findViewById(R.id.etMessage)
val Fragment.ivImage1: ImageView get() = requireView().findViewById(R.id.ivImage1)
val Fragment.ivImage2: ImageView get() = requireView().findViewById(R.id.ivImage2)
val Fragment.ivImage3: ImageView get() = requireView().findViewById(R.id.ivImage3)
val Fragment.ivImage4: ImageView get() = requireView().findViewById(R.id.ivImage4)
val Fragment.ivRLMore: RelativeLayout get() = requireView().findViewById(R.id.ivRLMore)
