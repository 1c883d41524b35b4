/*
 * Binds squad records into swipe-card rows of a RecyclerView. onBindViewHolder routes row clicks
 * to an optional callback, then hands the row to setData, which fills the category, the location,
 * up to four member photos through setSingleImage, a joined line of names and an expiry countdown
 * from updateTimeRemaining. Image base urls, the expiry flag and the expiry length in hours all
 * come from the AppSession singleton. A single Calendar field is shared by every row and holds the
 * expiry time that setData computed last.
 */
package com.it.squads.adapter

import android.app.Activity
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.it.squads.R
import com.it.squads.dto.SquadDTO
import com.it.squads.util.AppSession
import com.it.squads.util.DateUtilsApp
import com.it.squads.util.OnClickListenerApp
import com.it.squads.util.Utilities
import java.util.Calendar

/***
 * This class used for displaying squad cards.
 */
class SquadCardAdapter(private val activity: Activity, private var list: List<SquadDTO>) :
        RecyclerView.Adapter<SquadCardAdapter.MyViewHolder>() {

    /**
     * Null until setOnClickCallback supplies a callback; while it is null, row clicks are dropped.
     */
    private var onClickCallback: OnClickListenerApp.OnClickCallback? = null
    /**
     * Every later `urls!!` read throws when urls is null; the try blocks around the binding code
     * catch that.
     */
    private val appSession: AppSession = AppSession.getInstance(activity)
    /**
     * Handler() binds to the looper of the thread that builds the adapter; startUpdateTimer posts
     * its repeating work here.
     */
    private val mHandler = Handler()
    /**
     * One Calendar is reused for every row, so each bind overwrites its time with that row's
     * expiry.
     */
    private var calendar = Calendar.getInstance()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself, while parent still
        // supplies the layout params.
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_squard_swipe_card, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Any exception during binding is printed, and the row keeps whatever its views held from
        // an earlier bind.
        try {
            val squad = list[position]

            holder.tvExpires.setOnClickListener {

            }

            holder.itemView.setOnClickListener {
                // This uses adapterPosition at click time rather than the bound position, so it
                // stays correct after insertions and removals. With no callback set or the
                // callback cleared, the click does nothing.
                onClickCallback?.onClicked(it, holder.adapterPosition)
            }

            setData(holder, squad)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /***
     * This method sets the callback invoked when the user clicks a row item; passing disable clears it.
     */
    fun setOnClickCallback(onClickCallback: OnClickListenerApp.OnClickCallback, disable: Boolean = false) {
        // When disable is true the passed callback is ignored, and later row clicks do nothing.
        if (disable) {
            this.onClickCallback = null
        } else {
            this.onClickCallback = onClickCallback
        }
    }

    private fun setData(holder: MyViewHolder, dto: SquadDTO) {
        try {
            // Base url that is prefixed to each member image name below.
            val imageBaseUrl = appSession.urls!!.userImage
            // Fresh WRAP_CONTENT params replace whatever params the recycled view already had.
            holder.tvCategoryName.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Only the first category is shown; an empty category list throws here, and the catch
            // skips the rest of the bind.
            holder.tvCategoryName.text = Utilities.upperCaseFirst(dto.category[0].categoryName)
            holder.tvLocation.text = Utilities.upperCaseFirst((dto.squadsLocation))

            // The measured size is used as the request size, and it can be 0 before the view has
            // been laid out.
            Glide.with(activity).load(appSession.urls!!.category + dto.category[0].image)
                    .override(holder.ivCategory.measuredWidth, holder.ivCategory.measuredHeight)
                    .error(R.mipmap.ic_launcher_round)
                    .placeholder(R.mipmap.ic_launcher_round)
                    .into(holder.ivCategory)

            // Height 0 lets the weight decide the height.
            val parameter = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)
            // ivImage1 to ivImage3 and ivRLMore share one weight-1 params object, so the visible
            // slots split the height equally; the 2 and 3 cases then swap in the zero-weight
            // params for the slots they hide.
            val weightedParameter = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)

            holder.ivImage1.layoutParams = weightedParameter
            holder.ivImage2.layoutParams = weightedParameter
            holder.ivImage3.layoutParams = weightedParameter
            holder.ivRLMore.layoutParams = weightedParameter
            var text = ""

            // The layout case is chosen by member count: 2 fills images 1 and 3 and collapses
            // ivImage2 and ivRLMore, 3 fills images 1, 3 and 4 and collapses ivImage2, and else
            // covers 5 or more but also 0 or 1, where the index reads throw and the catch ends the
            // bind.
            when (dto.userList.size) {
                2 -> {
                    setSingleImage(holder.ivImage1, imageBaseUrl + dto.userList[0].imageList[0].image)
                    setSingleImage(holder.ivImage3, imageBaseUrl + dto.userList[1].imageList[0].image)
                    // Weight 0 with height 0 collapses the slot to no height.
                    parameter.weight = 0f
                    holder.ivImage2.layoutParams = parameter
                    holder.ivRLMore.layoutParams = parameter
                    // Each name passes through upperCaseFirst and is then trimmed, so extra
                    // surrounding spaces do not appear between the commas.
                    text = "${Utilities.upperCaseFirst(dto.userList[0].firstName).trim()}, ${Utilities.upperCaseFirst(dto.userList[1].firstName).trim()}"
                }
                3 -> {
                    setSingleImage(holder.ivImage1, imageBaseUrl + dto.userList[0].imageList[0].image)
                    setSingleImage(holder.ivImage3, imageBaseUrl + dto.userList[1].imageList[0].image)
                    setSingleImage(holder.ivImage4, imageBaseUrl + dto.userList[2].imageList[0].image)
                    parameter.weight = 0f
                    holder.ivImage2.layoutParams = parameter
                    text = "${Utilities.upperCaseFirst(dto.userList[0].firstName).trim()}, ${Utilities.upperCaseFirst(dto.userList[1].firstName).trim()}, ${Utilities.upperCaseFirst(dto.userList[2].firstName).trim()}"
                }
                // All weighted slots keep weight 1, and no "More" suffix is added.
                4 -> {
                    setSingleImage(holder.ivImage1, imageBaseUrl + dto.userList[0].imageList[0].image)
                    setSingleImage(holder.ivImage2, imageBaseUrl + dto.userList[1].imageList[0].image)
                    setSingleImage(holder.ivImage3, imageBaseUrl + dto.userList[2].imageList[0].image)
                    setSingleImage(holder.ivImage4, imageBaseUrl + dto.userList[3].imageList[0].image)

                    text = "${Utilities.upperCaseFirst(dto.userList[0].firstName).trim()}, ${Utilities.upperCaseFirst(dto.userList[1].firstName).trim()}, ${Utilities.upperCaseFirst(dto.userList[2].firstName).trim()}, ${Utilities.upperCaseFirst(dto.userList[3].firstName).trim()}"
                }
                else -> {
                    setSingleImage(holder.ivImage1, imageBaseUrl + dto.userList[0].imageList[0].image)
                    setSingleImage(holder.ivImage2, imageBaseUrl + dto.userList[1].imageList[0].image)
                    setSingleImage(holder.ivImage3, imageBaseUrl + dto.userList[2].imageList[0].image)
                    setSingleImage(holder.ivImage4, imageBaseUrl + dto.userList[3].imageList[0].image)
                    // The fourth name adds the first character of lastName, which throws on an
                    // empty lastName; for 6 members the suffix reads "(+ 2 More)".
                    text = "${Utilities.upperCaseFirst(dto.userList[0].firstName).trim()}, ${Utilities.upperCaseFirst(dto.userList[1].firstName).trim()}, ${Utilities.upperCaseFirst(dto.userList[2].firstName).trim()}, ${Utilities.upperCaseFirst(dto.userList[3].firstName + " " + dto.userList[3].lastName[0]).trim()}, (+ ${dto.userList.size - 4} More)"
                }
            }

            holder.tvName.text = text

            // When expiryStatus is "no" the expiry row is hidden. Otherwise it is only shown when
            // createdAt is non-empty.
            if (appSession.urls!!.expiryStatus == "no") {
                holder.llExpire.visibility = View.GONE
            } else {
                // A null createdAt throws on `!!` and is caught below.
                if (dto.createdAt!!.isNotEmpty()) {
                    // Expiry is the parsed creation time plus expireTime hours; for example,
                    // created at 10:00 with expireTime 24 gives 10:00 the next day.
                    calendar.time = DateUtilsApp.parseDate(dto.createdAt!!)
                    calendar.add(Calendar.HOUR_OF_DAY, appSession.urls!!.expireTime)
                    // The remaining time is measured against the clock at the moment of binding.
                    holder.tvExpires.text = updateTimeRemaining(calendar.timeInMillis, Calendar.getInstance().timeInMillis)
                    holder.llExpire.visibility = View.VISIBLE
                } else holder.llExpire.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each run rewrites tvExpires from the shared calendar and posts the next run 1000 ms later on
     * mHandler, so it repeats until that handler's callbacks are removed.
     */
    private fun startUpdateTimer(holder: MyViewHolder, dto: SquadDTO) {
        mHandler.postDelayed({
            holder.tvExpires.text = updateTimeRemaining(calendar.timeInMillis, Calendar.getInstance().timeInMillis)
            startUpdateTimer(holder, dto)
        }, 1000) // 1 second = 1000 milliseconds
    }

    /***
     * This method calculate the time duration between time stamp and current time.
     */
    private fun updateTimeRemaining(expireTime: Long, currentTime: Long): String {
        // Difference in milliseconds; zero or less means the expiry time has passed.
        val timeDiff = expireTime - currentTime
        if (timeDiff > 0) {
            // Minutes within the current hour; for example, 5,400,000 ms gives 90 minutes total,
            // which becomes 30.
            val minute = (timeDiff / (1000 * 60) % 60).toInt()
            // Whole hours taken modulo expireTime; for 5,400,000 ms with expireTime 24 this is 1,
            // giving "01:30", and an expireTime of 0 throws ArithmeticException, which setData's
            // catch handles.
            val hour = (timeDiff / (1000 * 60 * 60) % appSession.urls!!.expireTime).toInt()

            return hour.toString().padStart(2, '0') + ":" + minute.toString().padStart(2, '0')
        } else {
            // Returned when the difference is zero or negative.
            return "Expired!!"
        }
    }

    fun getList(): ArrayList<Any> {
        // This cast returns the same backing list, not a copy, and throws ClassCastException when
        // the list passed in is not an ArrayList.
        return list as ArrayList<Any>
    }

    /**
     * Looks up every child view once when the holder is created, so later binds reuse these
     * references.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvName: TextView = view.findViewById(R.id.tvNames)
        var tvCategoryName: TextView = view.findViewById(R.id.tvCategoryName)
        var ivCategory: ImageView = view.findViewById(R.id.ivCategory)
        var tvLocation: TextView = view.findViewById(R.id.tvLocation)
        var tvExpires: TextView = view.findViewById(R.id.tvExpires)
        var ivImage1: ImageView = view.findViewById(R.id.ivImage1)
        var ivImage2: ImageView = view.findViewById(R.id.ivImage2)
        var ivImage3: ImageView = view.findViewById(R.id.ivImage3)
        var ivImage4: ImageView = view.findViewById(R.id.ivImage4)
        var ivRLMore: RelativeLayout = view.findViewById(R.id.ivRLMore)
        var cvMainView: CardView = view.findViewById(R.id.cvMainView)
        var llExpire: LinearLayout = view.findViewById(R.id.llExpire)


    }

    private fun setSingleImage(imageView: ImageView, path: String) {
        try {
            // The request size is the view's current width and height, which are 0 before layout;
            // the default profile drawable serves as both placeholder and error image.
            Glide.with(activity).load(path)
                    .override(imageView.width, imageView.height)
                    .error(R.drawable.img_profile_default)
                    .placeholder(R.drawable.img_profile_default)
                    .into(imageView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
