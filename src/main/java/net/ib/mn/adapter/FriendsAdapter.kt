/*
 * Shows a list of user profiles in a RecyclerView, each row with a photo, an emoticon, a level
 * image, the name, a heart count, a favourite idol and an add-friend button. getItemViewType
 * returns one type for every position, so createItemViewHolder always builds a
 * FriendAddViewHolder. bindViewHolder then calls bind on it through the abstract inner ViewHolder.
 * The list passed to the constructor is kept and changed in place by addFriends and removeItem,
 * and both redraw the whole list. The button passes the row's item and position to the hosting
 * context, which is cast to FriendAddActivity.
 */
package net.ib.mn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.exodus.myloveidol.R
import com.idol.app.IdolApplication
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware

import java.text.NumberFormat
import java.util.Locale

import net.ib.mn.account.IdolAccount
import net.ib.mn.activity.FriendAddActivity
import net.ib.mn.model.UserModel
import net.ib.mn.utils.Util
import net.ib.mn.view.SquareCircleImageView

class FriendsAdapter(private val mContext: Context, private val mAccount: IdolAccount, private val mItems: MutableList<UserModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The loader comes from the application and is shared, and both the profile photo and the
     * emoticon are loaded through it.
     */
    private val imageLoader: ImageLoader = IdolApplication.getInstance(mContext).globalProfileImageLoader

    /**
     * The same default profile drawable is used for an empty URL, while loading and on failure, so
     * a recycled row shows that picture instead of an earlier user's photo until the new one
     * arrives.
     */
    private val displayOptions: DisplayImageOptions = DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.menu_profile_default2)
            .showImageOnLoading(R.drawable.menu_profile_default2)
            .showImageOnFail(R.drawable.menu_profile_default2)
            .build()


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindViewHolder(holder as FriendsAdapter.ViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    /**
     * Only TYPE_ADD is handled here, so any other viewType leaves the lateinit holder unassigned
     * and reading it at the return throws.
     */
    fun createItemViewHolder(parent: ViewGroup, viewType: Int): FriendsAdapter.ViewHolder {
        lateinit var viewHolder: FriendsAdapter.ViewHolder
        when (viewType) {
            TYPE_ADD ->{
                val view: View = LayoutInflater.from(mContext).inflate(R.layout.item_friend_add, parent, false)
                viewHolder = FriendAddViewHolder(view)
            }

        }
        return viewHolder
    }

    fun bindViewHolder(holder: FriendsAdapter.ViewHolder, position: Int) {
        // The position indexes mItems directly, because the adapter adds no header or footer rows.
        holder.bind(mItems[position], position)

    }



    /**
     * The new users are appended to the shared list, and a full notifyDataSetChanged then rebinds
     * every visible row rather than only the appended ones.
     */
    fun addFriends(friends: ArrayList<UserModel>) {
        mItems.addAll(friends)
        this.notifyDataSetChanged()
    }

    /**
     * A full refresh rebinds the rows after the removed one, so their button listeners capture
     * their shifted positions instead of stale ones.
     */
    fun removeItem(position: Int) {
        mItems.removeAt(position)
        notifyDataSetChanged()
    }


    override fun getItemViewType(position: Int): Int {
        return TYPE_ADD

    }



    inner class FriendAddViewHolder(view: View) : ViewHolder(view) {
        private val photoView = view.findViewById<SquareCircleImageView>(R.id.iv_photo)
        private val emoticonView = view.findViewById<ImageView>(R.id.iv_emoticon)
        private val levelView: ImageView
        private val nameView: TextView
        private val favoriteIdolView: TextView
        private val voteCountView: TextView
        private val addFriendButton: Button

        init {
            levelView = view.findViewById(R.id.iv_level) as ImageView
            nameView = view.findViewById(R.id.tv_name) as TextView
            favoriteIdolView = view.findViewById(R.id.tv_favorite_idol) as TextView
            voteCountView = view.findViewById(R.id.tv_vote_count) as TextView
            addFriendButton = view.findViewById(R.id.btn_add_friend) as Button


        }

        override fun bind(item: UserModel, position: Int) {
            /* Photo Set */
            /* 이미지뷰에 URL을 Tag로 붙여 같은 이미지를 다시 불러오지 않도록 함 */
            val viewTag = photoView.tag
            // Everything from "v=" onward is cut off, so "a.jpg?v=3" becomes "a.jpg?" and the
            // comparison below ignores that parameter.
            var url = item.imageUrl
            if (url != null) {
                val seperatorPosition = url.indexOf("v=")
                if (seperatorPosition >= 0) {
                    url = url.substring(0, seperatorPosition)
                }
            }
            // The load starts only when the stored tag differs from the trimmed URL; a null URL
            // with a null tag still passes and shows the empty-URI drawable.
            if (viewTag == null || viewTag != url) {
                photoView.tag = url
                /* 기본 옵션 */
                val memoryCacheKey = ImageViewAware(photoView, false)
                imageLoader.displayImage(url, memoryCacheKey, displayOptions)
            }

            /* Emoticon Set */
            if (item.emoticon != null) {
                // The emoticon is shown only when it has a URL, and in every other case the view
                // is set to GONE so that a recycled row drops the previous emoticon.
                val emot = item.emoticon
                if (emot!!.emojiUrl != null) {
                    emoticonView.visibility = View.VISIBLE
                    imageLoader.displayImage(emot.emojiUrl, emoticonView)
                } else {
                    emoticonView.visibility = View.GONE
                }
            } else {
                emoticonView.visibility = View.GONE
            }

            /* Level Image Set */
            levelView.setImageBitmap(Util.getLevelImage(mContext, item))

            // The left-to-right mark keeps the nickname in left-to-right order even inside a
            // right-to-left layout.
            nameView.text = "\u200E" + item.nickname

            // The levelHeart number is grouped for the default locale, for example 12345 becomes
            // "12,345" in English. It is put into heart_count_format, and that whole result is
            // then put into level_heart_format.
            var voteCountStr =
                NumberFormat.getNumberInstance(Locale.getDefault()).format(item.levelHeart)
            voteCountStr = String.format(mContext.getString(R.string.heart_count_format), voteCountStr)
            voteCountStr = String.format(mContext.getString(R.string.level_heart_format), voteCountStr)


            voteCountView.text = voteCountStr

            /* 최애 */
            val idol = item.most
            // An empty name counts as no favourite idol. setLocalizedName runs before the name is
            // read, so the formatted text uses the localized name.
            if (idol != null && idol.name.length > 0) {
                idol!!.setLocalizedName(mContext)
                val favoriteStr = String.format(mContext.getString(R.string.favorite_format), idol.name)
                favoriteIdolView.text = favoriteStr
            } else {
                favoriteIdolView.text = mContext.getString(R.string.most_favorite) + " : " +
                        mContext.getString(R.string.none)
            }

            // Each bind replaces the listener, so it always adds the item and position from the
            // latest bind; a context that is not a FriendAddActivity makes the cast throw.
            addFriendButton.setOnClickListener {
                (mContext as FriendAddActivity).addFriend(item,position)
            }
        }


    }

    abstract inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: UserModel, position: Int)
    }

    companion object {

        /**
         * This is the only view type the adapter returns or creates.
         */
        private val TYPE_ADD = 1

    }

}
