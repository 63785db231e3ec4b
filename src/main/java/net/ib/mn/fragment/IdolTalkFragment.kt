/*
 * Runs a live chat room for one idol over a socket.io connection and shows its messages in a
 * RecyclerView backed by the shared messages list. onViewCreated creates the socket and onResume
 * connects it; the connect listener registers the chat listeners and emits an auth token, auth
 * success emits join for the idol's channel, and join_ok enables input and requests history with
 * req_log. Socket callbacks arrive off the main thread, so they post list and adapter changes
 * through runOnUiThread. Sent messages are added locally with isSet false and confirmed when the
 * server echoes one with the same ts. Scroll and layout listeners keep followingLatest and
 * showScrollButton in step with the scroll-to-bottom button and the new-message banner.
 */
package net.ib.mn.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputFilter
import android.util.Base64
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.exodus.myloveidol.R
import com.idol.app.IdolApplication
import com.nostra13.universalimageloader.core.ImageLoader

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.lang.ref.WeakReference
import java.net.URISyntaxException
import java.util.regex.Pattern

import net.ib.mn.account.IdolAccount
import net.ib.mn.activity.CommunityActivity
import net.ib.mn.addon.IdolGson
import net.ib.mn.dialog.BaseDialogFragment
import net.ib.mn.model.IdolModel
import net.ib.mn.model.LinkDataModel
import net.ib.mn.remote.ApiPaths
import net.ib.mn.talk.MessageRemoveDialogFragment
import net.ib.mn.talk.TalkMessageAdapter
import net.ib.mn.talk.TalkMessageModel
import net.ib.mn.utils.LinearLayoutManagerWrapper
import net.ib.mn.utils.Util

import org.json.JSONObject

@Suppress("DEPRECATION")
class IdolTalkFragment : BaseFragment(), BaseDialogFragment.DialogResultHandler {
    /**
     * Set in onCreate and used for adapters, toasts and message filtering.
     */
    private var context: Context? = null
    private var account: IdolAccount? = null
    private var idol: IdolModel? = null
    private var nickname: String? = null
    private var actionBar: ActionBar? = null
    /**
     * Assigned by createSocket from onViewCreated, so it must not be touched before the view
     * exists.
     */
    private lateinit var socket: Socket
    private var headerFragment: CommunityHeaderFragment? = null
    lateinit var manager: FragmentManager
    lateinit var trans: FragmentTransaction
    private var inputMethodManager: InputMethodManager? = null
    /**
     * Background thread that fetches a link preview for a sent message; it hands the result to
     * linkHandler.
     */
    private var linkThread: Thread? = null
    /**
     * Last preview delivered through linkHandler, read by handleLinkMessage to build the meta
     * message.
     */
    private var linkData: LinkDataModel? = null
    private lateinit var imageLoader: ImageLoader

    /**
     * Set true by onConnect and false by onDisconnect and disconnectSocket; it stops repeated
     * connect events from authenticating twice and tells onResume and onDestroy whether to connect
     * or disconnect.
     */
    private var socketConnected = false

    /**
     * While true, requestLog asks for the newest page (index 0). onReceiveLog clears it after the
     * first batch, so later requests page backwards; unregisterSocketEvents sets it back to true
     * on leave.
     */
    private var atBottom = true
    /**
     * Set only after join_ok passes the permission check; sendMessage2 and handleLinkMessage
     * refuse to send while false.
     */
    private var joined = false
    /**
     * True from the start of a drag (state 1) until the list goes idle (state 0); onScrolled acts
     * only while it is set.
     */
    private var scrolling = false
    /**
     * When true, messages from other users scroll the list to the end; when false they show the
     * new-message banner instead.
     */
    private var followingLatest = true
    /**
     * False after scrollToBottom or while the list is under 100dp tall; while false, each layout
     * change pins the list to the bottom again.
     */
    private var showScrollButton = true
    /**
     * Index into messages chosen from the context menu, read by onDialogResult to delete that
     * message and reset to -1 afterwards.
     */
    private var lastClickedPosition = -1

    /**
     * Ordered oldest first: history is inserted at index 0 and live messages are appended. The
     * adapter holds this same list, so each change must be followed by a matching notify call.
     */
    private val messages = ArrayList<TalkMessageModel>()

    /**
     * The socketConnected guard makes a repeated connect event a no-op. The hasListeners checks
     * keep a reconnect from adding a second copy of each chat handler.
     */
    private val onConnect = Emitter.Listener {
        if (!socketConnected) {
            socketConnected = true

            if (!socket.hasListeners("auth_success")) {
                socket.on("auth_success", onAuthSuccess)
            }
            if (!socket.hasListeners("join_ok")) {
                Util.log("idoltalk::onJoinOk on")
                socket.on("join_ok", onJoinOk)
            }
            if (!socket.hasListeners("log")) {
                socket.on("log", onReceiveLog)
            }
            if (!socket.hasListeners("receive")) {
                socket.on("receive", onReceiveMessage)
            }
            if (!socket.hasListeners("delete_success")) {
                socket.on("delete_success", onDeleteSuccess)
            }

            // Drops any messages from an earlier session, since join_ok requests the history
            // again; an error from a missing view is ignored.
            if (messages.isNotEmpty()) {
                activity?.runOnUiThread {
                    val count = messages.size
                    messages.clear()
                    try {
                        view!!.findViewById<RecyclerView>(R.id.messageView).adapter!!.notifyItemRangeRemoved(0, count)
                    } catch (e: Exception) {}
                }
            }

            val account = activity?.let { IdolAccount.getAccount(it) }
            if (account != null) {
                // The credentials are sent as "Basic " plus the Base64 of email:domain:token;
                // NO_WRAP keeps the encoded value on one line.
                val str =
                        account.email + ":" + account.domain + ":" + account.token
                socket.emit("auth", JSONObject().put(
                        "auth",
                        "Basic " + Base64.encodeToString(str.toByteArray(), Base64.NO_WRAP)
                ))
                Util.log("idoltalk::socket connected")
            }
        } else {
            Util.log("idoltalk::socket is already")
        }
    }
    /**
     * Written as an object so it can pass itself to off. It removes itself and the chat listeners;
     * connectSocket adds it again on the next connect.
     */
    private val onDisconnect = object : Emitter.Listener {
        override fun call(vararg args: Any) {
            socketConnected = false

            socket.off("disconnect", this)

            unregisterSocketEvents()

            Util.log("idoltalk::socket disconnected")
        }
    }
    /**
     * A single logging listener is shared by connect_error and connect_timeout.
     */
    private val onConnectError = OnConnectErrorListener

    private val onAuthSuccess = Emitter.Listener { data ->
        try {
            // The first argument must be a Boolean; join is emitted only when it is true, and a
            // missing or differently typed argument is ignored.
            if ((data[0] as Boolean)) {
                Util.log("idoltalk::socket " + idol!!.id)
                socket.emit("join", JSONObject().put("channel", idol!!.id))
            }
        } catch (e: Exception) {}
    }

    private val onJoinOk = Emitter.Listener { data ->
        Util.log("idoltalk::get onJoinOk ")
        try {
            Util.log("idoltalk::onJoinOk")
            // The first argument is a JSON object whose name field becomes the nickname used in
            // sent messages.
            val origin = data[0] as JSONObject

            nickname = origin.optString("name")

            activity?.runOnUiThread {
                // Writing is only allowed when the user's favourite idol is this idol or in its group (or heart is 10)
                if (account != null && account!!.heart != 10 && account!!.most != null && idol!!.id != account!!.most.id && idol!!.group_id != account!!.most.group_id
                        || account != null && account!!.most == null) {
                    // Without permission the input is disabled and joined stays false, so the send
                    // paths refuse; the history request below still runs.
                    if (isAdded) {
                        view!!.findViewById<TextView>(R.id.nickname).text = getString(R.string.idoltalk_write_most)
                        view!!.findViewById<EditText>(R.id.messageInput).setEnabled(false)
                        view!!.findViewById<EditText>(R.id.messageInput).setHint(null)
                    }

                    return@runOnUiThread
                }
                try {
                    view!!.findViewById<TextView>(R.id.nickname).text = nickname
                    joined = true

                    // The click handlers are bound here, so tapping the footer or the submit
                    // button does nothing until a permitted join.
                    view!!.findViewById<RelativeLayout>(R.id.footer).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            showKeyboard(this@IdolTalkFragment.view!!.findViewById<EditText>(R.id.messageInput))
                        }
                    })
                    view!!.findViewById<Button>(R.id.submitBtn).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val view = this@IdolTalkFragment.view!!.findViewById<EditText>(R.id.messageInput)
                            // Input made only of whitespace is ignored.
                            if (view.text.trim().isNotEmpty()) {
                                sendMessage2(view.text.toString())
                            }
                        }
                    })
                } catch (e: Exception) {
                }
            }

            requestLog(atBottom)
        } catch (e: org.json.JSONException) {
            Util.log("idoltalk::onJoinOk ERROR " + e.message)
        }
    }

    /**
     * The server reports success plus the deleted message's date as index. The first message with
     * that date is removed; the loop breaks right after removeAt, so the iterator is not advanced
     * over the changed list.
     */
    private val onDeleteSuccess = Emitter.Listener { data ->
        try {
            val origin = data[0] as JSONObject
            if (origin.optBoolean("success")) {
                activity?.runOnUiThread {
                    var index = 0
                    for (message in messages) {
                        if (message.date == origin.optLong("index")) {
                            messages.removeAt(index)
                            view!!.findViewById<RecyclerView>(R.id.messageView).adapter!!.notifyItemRemoved(index)

                            // The confirmation toast is shown only when the removed message
                            // belongs to the current user.
                            if (account != null && message.user.id == account?.userModel?.id) {
                                Toast.makeText(this.getContext(), R.string.tiele_friend_delete_result, Toast.LENGTH_SHORT).show()
                            }

                            break
                        }
                        index++
                    }
                }
            } else {
                activity?.runOnUiThread {
                    Toast.makeText(this.getContext(), R.string.msg_error_ok, Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: org.json.JSONException) {
            Util.log("idoltalk::onDeleteOk ERROR " + e.message)
            activity?.runOnUiThread {
                Toast.makeText(this.getContext(), R.string.msg_error_ok, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * History arrives as a JSON array under log and is inserted at the top of the list on the UI
     * thread.
     */
    private val onReceiveLog = Emitter.Listener { data ->
        try {
            val origin = data[0] as JSONObject
            val logs = origin.getJSONArray("log")
            val s = logs.length()

            activity?.runOnUiThread {
                try {
                    // Each entry is inserted at index 0, so the order is reversed: entries A, B, C
                    // end up as C, B, A ahead of the earlier first message.
                    for (i in 0..s - 1) {
                        prependLogMessage(logs.get(i).toString())
                    }
                    view!!.findViewById<RecyclerView>(R.id.messageView).adapter!!.notifyItemRangeInserted(0, s)
                    // The message that was first before the insert now sits at index s and is
                    // redrawn next to its new neighbour.
                    view!!.findViewById<RecyclerView>(R.id.messageView).adapter!!.notifyItemChanged(s)
                    view!!.findViewById<RecyclerView>(R.id.messageView).scrollToPosition(if (s > 0) (s - 1) else 0)
                    // The first batch after a join jumps to the newest message and switches later
                    // requests to paging; later batches move to the boundary between new and old
                    // items.
                    if (atBottom) {
                        atBottom = false
                        scrollToBottom()
                    } else {
                        view!!.findViewById<RecyclerView>(R.id.messageView).smoothScrollToPosition(s)
                    }
                } catch (e: Exception) {}
            }

            Util.log("idoltalk::onReceiveLog $logs")
        } catch (e: org.json.JSONException) {
            Util.log("idoltalk::onReceiveLog ERROR " + e.message)
        }
    }

    private val onReceiveMessage = Emitter.Listener { data ->
        Util.log("idoltalk::receivedMessage")
        try {
            val res = data[0] as JSONObject

            val message =IdolGson.getInstance(false).fromJson(res.toString(), TalkMessageModel::class.java)

            activity?.runOnUiThread {
                try {
                    // For the user's own message, the last 100 entries are searched backwards for
                    // the same ts to confirm the local copy; with 250 messages the scan covers
                    // indices 249 down to 150. If none matches, the message is appended as already
                    // confirmed.
                    if (message.user.id == account!!.userModel!!.id) {
                        val messageCount = messages.size
                        val start = if (messageCount > 100) messageCount - 100 else 0

                        for (i in messageCount - 1 downTo start) {
                            if (messages[i].ts == message.ts) {
                                messages[i].isSet = true
                                messages[i].msg = message.msg
                                messages[i].date = message.date

                                view!!.findViewById<RecyclerView>(R.id.messageView).adapter!!.notifyItemChanged(i)
                                return@runOnUiThread
                            }
                        }

                        message.isSet = true
                        messages.add(message)

                        view!!.findViewById<RecyclerView>(R.id.messageView).adapter!!.notifyItemInserted(messages.size - 1)
                    } else {
                        // The layout manager state is saved and restored around the insert so an
                        // incoming message does not move what the user is reading.
                        val state = view!!.findViewById<RecyclerView>(R.id.messageView).layoutManager!!.onSaveInstanceState()
                        messages.add(message)

                        view!!.findViewById<RecyclerView>(R.id.messageView).adapter!!.notifyItemInserted(messages.size - 1)
                        view!!.findViewById<RecyclerView>(R.id.messageView).layoutManager!!.onRestoreInstanceState(state)

                        if (followingLatest) {
                            scrollToBottom()
                        } else {
                            showNewMessageBanner(message.msg, message.user.nickname)
                        }
                    }
                } catch (e: Exception) {}
            }
        } catch (e: org.json.JSONException) {
            Util.log("idoltalk::onReceiveMessage ERROR " + e.message)
        }
    }

    companion object {

        /**
         * The idol is stored as a Serializable under "idol" and read back in onViewCreated.
         */
        @JvmStatic
        fun newInstance(idol: IdolModel): IdolTalkFragment {
            val data = Bundle()
            data.putSerializable("idol", idol)
            val fragment = IdolTalkFragment()
            fragment.arguments = data
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this.getContext()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater!!.inflate(R.layout.idoltalk_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host activity must be a CommunityActivity; the cast throws otherwise.
        account = (this.activity as CommunityActivity).account
        idol = arguments?.getSerializable("idol") as IdolModel

        val imageLoaderFactory = IdolApplication.getInstance(context)
        imageLoader = imageLoaderFactory.globalProfileImageLoader

        manager = activity!!.supportFragmentManager
        trans = manager.beginTransaction()
        // On first creation a new header fragment is added. On restore the one already in the
        // container is reused, or a new one is added if none is found.
        if (savedInstanceState == null) {
            headerFragment = CommunityHeaderFragment()
            trans.add(view.findViewById<RelativeLayout>(R.id.idoltalkHeader).id, headerFragment)
            trans.commit()
        } else {
            headerFragment = manager.findFragmentById(view.findViewById<RelativeLayout>(R.id.idoltalkHeader).id) as CommunityHeaderFragment?
            if (headerFragment == null) {
                headerFragment = CommunityHeaderFragment()
                trans.add(view.findViewById<RelativeLayout>(R.id.idoltalkHeader).id, headerFragment)
            }else{
                trans.replace(view.findViewById<RelativeLayout>(R.id.idoltalkHeader).id, headerFragment)
            }
            trans.commit()
        }

        actionBar = (activity as AppCompatActivity).supportActionBar

        view.findViewById<RecyclerView>(R.id.messageView).layoutManager = LinearLayoutManagerWrapper(context!!, LinearLayoutManager.VERTICAL, false)
        // The adapter gets the messages list itself plus openLink as the callback for tapped
        // links.
        view.findViewById<RecyclerView>(R.id.messageView).adapter = TalkMessageAdapter(
                context!!,
                messages,
                account!!,
                imageLoader,
                { s -> openLink(s) }
        )
        // Long presses on the list open the context menu handled in onContextItemSelected.
        this.registerForContextMenu(view.findViewById<RecyclerView>(R.id.messageView))

        inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Input is limited to 200 characters, and the keyboard is hidden when the field loses
        // focus.
        view.findViewById<EditText>(R.id.messageInput).setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(200)))
        view.findViewById<EditText>(R.id.messageInput).setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    hideKeyboard(v!!)
                }
            }
        })

        view.findViewById<ImageButton>(R.id.scrollToBottomBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                scrollToBottom()
            }
        })

        view.findViewById<RelativeLayout>(R.id.newMessageWrapper).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                scrollToBottom()
            }
        })

        setupScrollListener()
        setupLayoutListener()

        // This only creates the socket; onResume makes the connection.
        createSocket()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onDestroyView always disconnects, even while still connecting. The flag makes the later
        // call in onDestroy a no-op.
        disconnectSocket()
    }

    override fun onPause() {
        // The header fragment is forwarded pause and resume by hand.
        headerFragment!!.onPause()
        super.onPause()
    }
    override fun onResume(){
        super.onResume()
        // When tab 1 is current, the tab bar is moved to the stored header offset and the action
        // bar is hidden.
        if(CommunityActivity.currentTab == 1) {
            val tabView = (activity as CommunityActivity).buttonGroup
            tabView.y = CommunityActivity.headerY.toFloat()
            actionBar!!.hide()
        }
        headerFragment!!.onResume()
        if(account == null){
            account = (activity as CommunityActivity).account
        }
        // Reconnects after onPause or onDestroyView has dropped the connection.
        if (!socketConnected) {
            connectSocket()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (socketConnected) {
            disconnectSocket()
        }
    }

    /**
     * Used as the adapter's link callback; the browser intent is started only when a URL can be
     * extracted from the tapped text.
     */
    private fun openLink(link: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.addCategory(Intent.CATEGORY_BROWSABLE)

        val url = Util.extractUrl(link)
        // Opens only when Util.extractUrl finds a URL, and the intent data is that URL.
        if (url != null && !url.isEmpty()) {
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
    }

    private fun showKeyboard(v: View) {
        if (v.requestFocus()) {
            inputMethodManager!!.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboard(v: View) {
        inputMethodManager!!.hideSoftInputFromWindow(v.windowToken, 0)
    }


    /**
     * Runs on the thread that owns linkHandler. The preview is appended as an unconfirmed meta
     * message with the title as its text, and sent with the same ts so that onReceiveMessage can
     * confirm the local copy.
     */
    private fun handleLinkMessage(msg: android.os.Message) {
        linkData = msg.obj as LinkDataModel

        if (joined) {
            val ts = System.currentTimeMillis()
            val model = linkData

            val userObject =
                    JSONObject().put("id", account!!.userModel!!.id).put("nickname", nickname)
            val messageObject =
                    JSONObject().put("user", userObject).put("type", "meta").put(
                            "msg",
                            model!!.title
                    ).put("date", ts).put("ts", ts).put("url", model.url).put(
                            "imageUrl",
                            model!!.imageUrl
                    ).put("desc", model!!.description).put("title", model!!.title)
            val messageModel = IdolGson.getInstance(false).fromJson<TalkMessageModel>(
                    messageObject.toString(),
                    TalkMessageModel::class.java
            )
            messageModel.isSet = false
            messages.add(messageModel)
            view!!.findViewById<RecyclerView>(R.id.messageView).adapter!!.notifyItemInserted(messages.size - 1)
            view!!.findViewById<RecyclerView>(R.id.messageView).smoothScrollToPosition(messages.size - 1)

            if (socketConnected) {
                socket.emit(
                        "send",
                        JSONObject().put("channel", idol!!.id).put("msg", model!!.title).put
                                ("type", "meta").put("ts", ts).put("url", model.url).put(
                                "imageUrl",
                                model.imageUrl
                        ).put("desc", model.description).put("title", model.title)
                )
            }
        } else {
            Toast.makeText(
                    context,
                    R.string.desc_failed_to_connect_internet,
                    Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The text passes through Util.filterMessage first. The local copy uses the current time as
     * both date and ts, and the server's echo with that ts marks it as sent. The emitted text is
     * trimmed; the local copy is not.
     */
    private fun sendMessage2(origin: String) {
        if (joined) {
            val message = Util.filterMessage(context, origin)
            val link = Util.extractUrl(message)
            val ts = System.currentTimeMillis()

            val userObject =
                    JSONObject().put("id", account!!.userModel!!.id).put("nickname", nickname)
            val messageObject =
                    JSONObject().put("user", userObject).put("type", "chat").put("msg", message)
                            .put("date", ts).put("ts", ts)
            val messageModel = IdolGson.getInstance(false).fromJson<TalkMessageModel>(
                    messageObject.toString(),
                    TalkMessageModel::class.java
            )
            messageModel.isSet = false
            messages.add(messageModel)
            view!!.findViewById<RecyclerView>(R.id.messageView).adapter!!.notifyItemInserted(messages.size - 1)

            if (socketConnected) {
                socket.emit(
                        "send",
                        JSONObject().put("channel", idol!!.id).put("msg", message.trim()).put(
                                "type",
                                "chat"
                        ).put("ts", ts)
                )

                // A preview is fetched only for a message that contains a link and only while
                // connected. If the preview has no usable URL, the link from the message is used
                // instead; the result goes to linkHandler as message 0.
                if (link != "") {
                    linkThread = Thread {
                        try {
                            val linkData = Util.getLinkData(link)
                            if (linkData != null) {
                                val url = Util.extractUrl(linkData.url)

                                if (url == null || url.isEmpty()) {
                                    linkData.url = link
                                }

                                val message = linkHandler.obtainMessage()
                                message.what = 0
                                message.obj = linkData

                                linkHandler.sendMessage(message)
                            }
                        } catch (e: Exception) {
                            Util.log("Exception")
                        }
                    }
                    linkThread?.start()
                }
            }

            // The input is cleared and the keyboard hidden whenever joined is true, even if the
            // socket was not connected for the emit.
            scrollToBottom()

            view!!.findViewById<EditText>(R.id.messageInput).text.clear()
            hideKeyboard(view!!.findViewById<EditText>(R.id.messageInput))
        } else {
            Toast.makeText(
                    context,
                    R.string.desc_failed_to_connect_internet,
                    Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Asks for 30 messages. Index 0 means the newest page; otherwise the date of the oldest loaded
     * message asks for the page before it. An empty list with atBottom false sends no index at
     * all.
     */
    private fun requestLog(atBottom: Boolean) {
        val data = JSONObject().put("channel", idol!!.id).put("limit", 30)

        Util.log("idoltalk::requestLog")

        if (atBottom) {
            data.put("index", 0)
        } else {
            if (messages.isNotEmpty()) {
                data.put("index", messages[0].date)
            }
        }

        socket.emit("req_log", data)
    }

    /**
     * History entries already exist on the server, so they are marked as confirmed.
     */
    private fun prependLogMessage(jsonStr: String) {
        val msg =IdolGson.getInstance(false).fromJson(jsonStr, TalkMessageModel::class.java)
        msg.isSet = true
        messages.add(0, msg)
    }

    /**
     * The banner takes the place of the scroll-to-bottom button until scrollToBottom hides it.
     */
    private fun showNewMessageBanner(message: String, user: String?) {
        view!!.findViewById<TextView>(R.id.newMessage).text = message
        view!!.findViewById<TextView>(R.id.newMessageNickname).text = user

        view!!.findViewById<RelativeLayout>(R.id.scrollToBottomBtnWrapper).visibility = View.GONE
        view!!.findViewById<RelativeLayout>(R.id.newMessageWrapper).visibility = View.VISIBLE
    }

    /**
     * Jumps to the last adapter item, hides both the button and the banner, and resumes following
     * new messages. Because showScrollButton becomes false, the next layout change pins the list
     * to the bottom once more.
     */
    private fun scrollToBottom() {
        view!!.findViewById<RecyclerView>(R.id.messageView).scrollToPosition(view!!.findViewById<RecyclerView>(R.id.messageView).adapter!!.itemCount - 1)

        view!!.findViewById<RelativeLayout>(R.id.scrollToBottomBtnWrapper).visibility = View.GONE
        view!!.findViewById<RelativeLayout>(R.id.newMessageWrapper).visibility = View.GONE

        followingLatest = true
        showScrollButton = false
    }

    private fun updateScrollButton() {
        val w = view!!.findViewById<RecyclerView>(R.id.messageView)
        // The distance left below the viewport is range minus offset, and the user counts as away
        // from the bottom when it exceeds two screen heights. With extent 1000 and range 5000,
        // offset 2500 leaves 2500, so the button shows; offset 3500 leaves 1500, so it hides.
        if (w.computeVerticalScrollRange() - w.computeVerticalScrollOffset() > w.computeVerticalScrollExtent() * 2) {
            if (showScrollButton) {
                view!!.findViewById<RelativeLayout>(R.id.scrollToBottomBtnWrapper).visibility = View.VISIBLE
            }
            if (followingLatest) {
                followingLatest = false
            }
        } else {
            view!!.findViewById<RelativeLayout>(R.id.scrollToBottomBtnWrapper).visibility = View.GONE
            view!!.findViewById<RelativeLayout>(R.id.newMessageWrapper).visibility = View.GONE

            if (!followingLatest) {
                followingLatest = true
            }
        }
    }

    private fun setupScrollListener() {
        view!!.findViewById<RecyclerView>(R.id.messageView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // State 1 is dragging and 0 is idle in RecyclerView's scroll states.
                if (newState == 1) {
                    scrolling = true
                }
                if (newState == 0) {
                    scrolling = false
                }
            }

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (scrolling) {
                    // Reaching the top during a drag requests one older page; clearing scrolling
                    // limits this to one request per drag.
                    if (view!!.findViewById<RecyclerView>(R.id.messageView).canScrollVertically(-1) != true && dy <= 0) {
                        requestLog(atBottom)
                        scrolling = false
                    }
                    if (view!!.findViewById<RecyclerView>(R.id.messageView).canScrollVertically(1) == true) {
                        updateScrollButton()
                    }
                }
            }
        })
    }

    /**
     * Reacts to size changes such as the keyboard shrinking the list. Below 100dp the button and
     * banner are hidden and suppressed; otherwise the button is allowed again.
     */
    private fun setupLayoutListener() {
        view!!.findViewById<RecyclerView>(R.id.messageView).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (!showScrollButton) {
                    scrollToBottom()
                }

                val w = view!!.findViewById<RecyclerView>(R.id.messageView)
                if (w.height < Util.convertDpToPixel(activity, 100f)) {
                    showScrollButton = false

                    view!!.findViewById<RelativeLayout>(R.id.scrollToBottomBtnWrapper).visibility = View.GONE
                    view!!.findViewById<RelativeLayout>(R.id.newMessageWrapper).visibility = View.GONE
                } else {
                    showScrollButton = true
                }
            }
        })
    }

    override fun onDialogResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 16 is the one given to MessageRemoveDialogFragment, and result 1 confirms
        // the delete. Only the request is sent; the message is removed when delete_success
        // arrives. An index outside the list ends in the error toast.
        if (requestCode == 16 && resultCode == 1) {
            try {
                socket.emit(
                    "delete",
                    JSONObject().put("channel", idol!!.id).put(
                        "index",
                        messages.get(lastClickedPosition).date
                    )
                )
                lastClickedPosition = -1
            } catch (e: Exception) {
                Toast.makeText(this.getContext(), R.string.msg_error_ok, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onContextItemSelected(item: MenuItem?): Boolean {
        Util.log("idoltalk::$item")

        val id = item?.itemId
        // The position comes from the adapter's selectedPosition at the time the menu item is
        // picked.
        lastClickedPosition =
            view!!.findViewById<RecyclerView>(R.id.messageView).adapter!!.let {
                (it as TalkMessageAdapter).selectedPosition
            }
        val curMessage = messages.get(lastClickedPosition)

        // Item 1 copies the text and item 2 asks for delete confirmation.
        if (id == 1) {
            val clipboardManager = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            var content = curMessage.msg
            try {
                // Tokens of the form @{digits:text} are removed entirely from the copied text.
                val pattern = Pattern.compile("@\\{\\d+\\:([^\\}]+)\\}")
                val matcher = pattern.matcher(content)

                content = matcher.replaceAll("")
            } catch (e: Exception) {

            }

            clipboardManager.setPrimaryClip(
                ClipData.newPlainText(
                    "Copied text",
                    content
                )
            )
            Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
        } else if (id == 2) {
            val fragment = MessageRemoveDialogFragment.newInstance()
            fragment.setRequestCode(16)
            fragment.show(activity?.supportFragmentManager, "remove")
        }
        return super.onContextItemSelected(item)
    }

    private fun createSocket() {
        try {
            val opt = IO.Options()
            opt.path = "/talk/"
            // Uses TLS when the host URL starts with https, and only the websocket transport under
            // the /talk/ path. A bad URI is rethrown unchecked.
            opt.secure = ApiPaths.HOST.startsWith("https")
            opt.transports = arrayOf("websocket")

            this.socket = IO.socket(ApiPaths.HOST, opt)
            Util.log("idoltalk::socket is created")
        } catch (e: URISyntaxException) {
            throw RuntimeException(e)
        }
    }

    /**
     * The connect listener is added only while not connected; the other listeners are added only
     * if none is registered, and error and timeout share one listener.
     */
    private fun connectSocket() {
        if (!socketConnected) {
            socket.on("connect", onConnect)
        }
        if (!socket.hasListeners("disconnect")) {
            socket.on("disconnect", onDisconnect)
        }
        if (!socket.hasListeners("connect_error")) {
            socket.on("connect_error", onConnectError)
        }
        if (!socket.hasListeners("connect_timeout")) {
            socket.on("connect_timeout", onConnectError)
        }

        socket.connect()
    }

    /**
     * Clears the flag at once instead of waiting for the disconnect event. Only the connect-phase
     * listeners are removed here; onDisconnect removes itself and the chat listeners.
     */
    private fun disconnectSocket() {
        socket.disconnect()

        socketConnected = false
        Util.log("idoltalk::socket disconnect")

        socket.off(Socket.EVENT_CONNECT, onConnect)
        socket.off(Socket.EVENT_CONNECT_ERROR, onConnectError)
        socket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)
    }

    fun unregisterSocketEvents() {
        Util.log("idoltalk::socketEventOff")

        // Leave is emitted only while the join_ok listener is still registered. joined and
        // atBottom are reset so that the next join starts again from the newest messages.
        if (socket.hasListeners("join_ok")) {
            socket.emit("leave", JSONObject().put("channel", idol!!.id))
            joined = false
            atBottom = true
            Util.log("idoltalk::emit_idoltalk_leave")
        }

        socket.off("auth_success", onAuthSuccess)
        socket.off("join_ok", onJoinOk)
        socket.off("log", onReceiveLog)
        socket.off("receive", onReceiveMessage)
        socket.off("delete_success", onDeleteSuccess)
    }

    private val linkHandler = LinkHandler(this)
    /**
     * Holds the fragment weakly so that a pending preview does not keep a destroyed fragment
     * alive; the message is dropped if the fragment is gone.
     */
    private class LinkHandler(fragment: IdolTalkFragment): Handler() {
        private val fragmentRef = WeakReference(fragment)

        override fun handleMessage(msg: android.os.Message) {
            val fragment = fragmentRef.get()
            fragment?.handleLinkMessage(msg)
        }
    }

}
