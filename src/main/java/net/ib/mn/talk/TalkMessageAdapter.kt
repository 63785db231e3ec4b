/*
 * Renders the chat list in a RecyclerView, giving each message one of two row layouts by comparing
 * its sender's id with the logged-in account. getItemViewType picks the type and
 * createMessageHolder inflates the matching layout and holder. bindMessage then decides whether a
 * date header is needed, hooks long clicks and hands the row to the holder's bind. A long click
 * stores selectedPosition before the row's context menu opens, so menu handling can read which
 * message was pressed. Messages of type "meta" show a link preview card in place of the text, and
 * tapping the card passes its url to linkClicked.
 */
package net.ib.mn.talk

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.exodus.myloveidol.R
import com.github.mikephil.charting.i.h
import com.nostra13.universalimageloader.core.ImageLoader
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date
import net.ib.mn.account.IdolAccount
import net.ib.mn.view.TalkLinkImageView

/**
 * messageList is kept by reference and read by index in every bind, type lookup and size query;
 * the adapter itself never changes it.
 */
class TalkMessageAdapter(
        private val context: Context,
        private val messageList: ArrayList<TalkMessageModel>,
        private val account: IdolAccount,
        private val imageLoader: ImageLoader,
        private val linkClicked: (url: String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemViewType returns only these two values, so both when blocks in createMessageHolder
     * always find a match.
     */
    companion object {
        private const val VIEW_TYPE_CHAT_MESSAGE = 0
        private const val VIEW_TYPE_MY_CHAT_MESSAGE = 1
    }

    /**
     * Adapter position of the last message whose bubble or preview got a long click. It stays 0
     * until the first long click, so 0 can mean either the first row or that nothing has been
     * pressed yet.
     */
    var selectedPosition: Int = 0
        private set

    /**
     * Every holder comes from createMessageHolder and is a ViewHolder subclass, so the cast holds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        bindMessage(holder as ViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // Throws if the framework passes a null parent.
        return createMessageHolder(parent!!, viewType)
    }

    /**
     * Routes through clearLongClick, which also runs the base onViewRecycled.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        clearLongClick(holder as ViewHolder)
    }

    /**
     * Removes the long-click listener on the holder's root view, then runs the base recycle
     * behaviour that the override above would otherwise skip.
     */
    fun clearLongClick(holder: ViewHolder) {
        holder.itemView.setOnLongClickListener(null)
        super.onViewRecycled(holder)
    }

    fun createMessageHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Stays 0 only for an unknown view type, and getItemViewType never returns one.
        var layout = 0

        when (viewType) {
            VIEW_TYPE_CHAT_MESSAGE -> layout = R.layout.item_tvtalk_message
            VIEW_TYPE_MY_CHAT_MESSAGE -> layout = R.layout.item_tvtalk_message_mine
        }

        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // so the inflated layout params fit it.
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)

        lateinit var viewHolder: ViewHolder

        when (viewType) {
            VIEW_TYPE_CHAT_MESSAGE -> viewHolder = ChatViewHolder(view)
            VIEW_TYPE_MY_CHAT_MESSAGE -> viewHolder = MyChatViewHolder(view)
        }

        return viewHolder
    }

    /**
     * Works out the date header by comparing with the previous message. For example, a previous
     * message at 23:50 and the current one at 00:10 the next day differ in day of month, so
     * isSameDay is false and the holder shows the day label. Row 0 always shows it.
     */
    fun bindMessage(holder: ViewHolder, position: Int) {
        val item = messageList[position]
        val isSet = item.isSet
        val isSameDay = when {
            position == 0 -> false
            else -> {
                // 요일이 아니라 같은 날짜인지 비교
                val previousDate = Date(messageList[position - 1].date)
                val currentDate = Date(item.date)
                // Date's year, month and date getters use the default time zone, so "same day"
                // follows the device's local calendar.
                previousDate.year == currentDate.year &&
                        previousDate.month == currentDate.month &&
                        previousDate.date == currentDate.date
            }
        }

        // Both listeners read adapterPosition when the click happens rather than using the
        // position given to this bind, so the stored value stays right after rows above are
        // inserted or removed.
        holder.itemView.findViewById<LinearLayout>(R.id.message_wrapper)
                .setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        selectedPosition = holder.adapterPosition
                        // Returning false leaves the long click unconsumed, so the view goes on to
                        // open the context menu that the holder's init registered.
                        return false
                    }
                })

        holder.itemView.findViewById<LinearLayout>(R.id.ll_preview_wrapper)
                .setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        selectedPosition = holder.adapterPosition
                        return false
                    }
                })

        // isSet is passed to both holders, but only MyChatViewHolder uses it.
        holder.bind(item, isSameDay, isSet, linkClicked)
    }

    override fun getItemViewType(position: Int): Int {
        val userId: Int = messageList[position].user.id

        // Throws if the account has no userModel. Messages sent by the logged-in user get the
        // "mine" layout.
        if (userId == account.userModel!!.id) {
            return VIEW_TYPE_MY_CHAT_MESSAGE
        } else {
            return VIEW_TYPE_CHAT_MESSAGE
        }
    }

    override fun getItemCount(): Int {
        return messageList.size
    }

    /**
     * Gives both holder kinds one bind contract, so bindMessage need not know which kind it has.
     * The class is inner, so holders can reach the adapter's context, account and imageLoader.
     */
    abstract inner class ViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {

        abstract fun bind(
                item: TalkMessageModel,
                sameDay: Boolean,
                isSet: Boolean,
                linkClicked: (url: String) -> Unit
        )

    }

    /**
     * Holder for other users' messages. The delete entry in its context menu depends on the
     * account's heart value.
     */
    inner class ChatViewHolder(view: View) : ViewHolder(view),
            View.OnCreateContextMenuListener {
        private val dayLabel = view.findViewById<TextView>(R.id.day)
        private val nicknameView = view.findViewById<TextView>(R.id.user_nickname)
        private val messageView = view.findViewById<TextView>(R.id.message)
        private val dateView = view.findViewById<TextView>(R.id.date)
        private val previewWrapper = view.findViewById<LinearLayout>(R.id.ll_preview_wrapper)
        private val previewImage = view.findViewById<TalkLinkImageView>(R.id.iv_preview_image)
        private val previewInfo = view.findViewById<LinearLayout>(R.id.ll_preview_info)
        private val previewTitle = view.findViewById<TextView>(R.id.tv_preview_title)
        private val previewDescription = view.findViewById<TextView>(R.id.tv_preview_description)

        /**
         * Registers this holder as the context-menu source for the message bubble. The long-click
         * listener set in bindMessage runs before the menu is built.
         */
        init {
            view.findViewById<LinearLayout>(R.id.message_wrapper).setOnCreateContextMenuListener(this)
        }

        override fun onCreateContextMenu(
                menu: ContextMenu?,
                v: View?,
                menuInfo: ContextMenu.ContextMenuInfo?
        ) {
            // 메뉴 아이템 id 와 텍스트를 정의.
            val items = intArrayOf(1, 2)
            // Position i here pairs with id items[i]: copy gets id 1 and remove gets id 2.
            val texts = arrayOf(
                    context.getString(android.R.string.copy),
                    context.getString(R.string.title_remove)
            )

            // Heart 상태에 맞게 delete option 포함 여부 결정
            val showDelete: Boolean = account.heart == 10 || account.heart == 30
            // Remove is the last entry, so subtracting one from the count drops it. With heart at
            // 10 or 30 both entries are added; with any other value the loop adds only copy (id
            // 1).
            val actualNumItems = texts.size - if (showDelete) 0 else 1

            // i 를 menuItem 의 순서로 사용합니다.
            for (i in 0..actualNumItems - 1) {
                // 메뉴를 추가합니다.
                menu?.add(Menu.NONE, items[i], i, texts[i])

                // 추가한 메뉴의 글자색을 검정으로 지정합니다.
                val menuItem = menu?.getItem(i)
                // The title is wrapped in a black ForegroundColorSpan, so the menu text is black
                // whatever text colour the theme sets.
                val spanText = SpannableString(menuItem.toString())
                spanText.setSpan(ForegroundColorSpan(Color.BLACK), 0, spanText.length, 0)
                menuItem?.title = spanText
            }
        }

        override fun bind(
                item: TalkMessageModel,
                sameDay: Boolean,
                isSet: Boolean,
                linkClicked: (String) -> Unit
        ) {
            // item.date is read as epoch milliseconds.
            val date = Date(item.date)

            nicknameView.text = item.user.nickname
            messageView.text = item.msg
            dateView.text =
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(date)


            // Both views are reset before the type check because a recycled holder may still show
            // a preview from an earlier message.
            messageView.visibility = View.VISIBLE
            previewWrapper.visibility = View.GONE

            // When the message is on the same day, the label is only hidden and its old text is
            // left in place, since it is not visible.
            if (!sameDay) {
                dayLabel.text =
                        DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
                dayLabel.visibility = View.VISIBLE
            } else if (dayLabel.visibility == View.VISIBLE) {
                dayLabel.visibility = View.GONE
            }

            // For a "meta" message the text bubble is swapped for the link preview card.
            if (item.type == "meta") {

                // With no image URL, the info block gets the rounded border drawable and the image
                // view is hidden. With one, the border is cleared and imageLoader loads the image
                // into previewImage.
                if (item.imageUrl.isNullOrEmpty()) {
                    previewInfo.setBackgroundResource(R.drawable.talk_link_border_radius)
                    previewImage.visibility = View.GONE
                } else {
                    previewInfo.background = null
                    imageLoader.displayImage(item.imageUrl, previewImage)
                    previewImage.visibility = View.VISIBLE
                }

                // The click listener is replaced on each bind, so it always opens this item's url.
                // A null or empty url does nothing.
                previewWrapper.setOnClickListener {
                    item.url?.let {
                        if (it.isNotEmpty()) {
                            linkClicked(it)
                        }
                    }
                }
                previewTitle.text = item.title
                previewDescription.text = item.desc
                messageView.visibility = View.GONE
                previewWrapper.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Holder for the user's own messages. It differs from ChatViewHolder by always offering delete
     * and by showing a spinner until the message is marked sent.
     */
    inner class MyChatViewHolder(view: View) : ViewHolder(view),
            View.OnCreateContextMenuListener {
        private val dayLabel = view.findViewById<TextView>(R.id.day)
        private val nicknameView = view.findViewById<TextView>(R.id.user_nickname)
        private val messageView = view.findViewById<TextView>(R.id.message)
        private val dateView = view.findViewById<TextView>(R.id.date)
        private val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        private val previewWrapper = view.findViewById<LinearLayout>(R.id.ll_preview_wrapper)
        private val previewImage = view.findViewById<TalkLinkImageView>(R.id.iv_preview_image)
        private val previewInfo = view.findViewById<LinearLayout>(R.id.ll_preview_info)
        private val previewTitle = view.findViewById<TextView>(R.id.tv_preview_title)
        private val previewDescription = view.findViewById<TextView>(R.id.tv_preview_description)

        init {
            view.findViewById<LinearLayout>(R.id.message_wrapper).setOnCreateContextMenuListener(this)
        }

        override fun onCreateContextMenu(
                menu: ContextMenu?,
                v: View?,
                menuInfo: ContextMenu.ContextMenuInfo?
        ) {
            // 메뉴 아이템 id 와 텍스트를 정의.
            val items = intArrayOf(1, 2)
            // Both copy (id 1) and remove (id 2) are always added here, with no heart check.
            val texts = arrayOf(
                    context.getString(android.R.string.copy),
                    context.getString(R.string.title_remove)
            )

            // i 를 menuItem 의 순서로 사용합니다.
            for (i in texts.indices) {
                // 메뉴를 추가합니다.
                menu?.add(Menu.NONE, items[i], i, texts[i])

                // 추가한 메뉴의 글자색을 검정으로 지정합니다.
                val menuItem = menu?.getItem(i)
                val spanText = SpannableString(menuItem.toString())
                spanText.setSpan(ForegroundColorSpan(Color.BLACK), 0, spanText.length, 0)
                menuItem?.title = spanText

            }
        }

        override fun bind(
                item: TalkMessageModel,
                sameDay: Boolean,
                isSet: Boolean,
                linkClicked: (String) -> Unit
        ) {
            val date = Date(item.date)

            nicknameView.text = item.user.nickname
            messageView.text = item.msg
            dateView.text =
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(date)

            messageView.visibility = View.VISIBLE
            previewWrapper.visibility = View.GONE

            if (!sameDay) {
                dayLabel.text =
                        DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
                dayLabel.visibility = View.VISIBLE
            } else if (dayLabel.visibility == View.VISIBLE) {
                dayLabel.visibility = View.GONE
            }

            // While isSet is false the send time is hidden and the progress bar takes its place.
            // Once isSet is true, the time shows again.
            if (isSet) {
                dateView.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } else {
                dateView.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                // The spinner gets the R.color.primary tint only when h.d() returns less than 21.
                if (h.d() < 21) {
                    progressBar.indeterminateDrawable.setColorFilter(ContextCompat.getColor(context,
                            R.color.primary), PorterDuff.Mode.SRC_IN)
                }
            }

            if (item.type == "meta") {

                if (item.imageUrl.isNullOrEmpty()) {
                    previewInfo.setBackgroundResource(R.drawable.talk_link_border_radius)
                    previewImage.visibility = View.GONE
                } else {
                    previewInfo.background = null
                    imageLoader.displayImage(item.imageUrl, previewImage)
                    previewImage.visibility = View.VISIBLE
                }

                previewWrapper.setOnClickListener {
                    item.url?.let {
                        if (it.isNotEmpty()) {
                            linkClicked(it)
                        }
                    }
                }

                previewTitle.text = item.title
                previewDescription.text = item.desc
                previewWrapper.visibility = View.VISIBLE
                messageView.visibility = View.GONE
            }
        }
    }
}
