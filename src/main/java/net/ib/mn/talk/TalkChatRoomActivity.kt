/*
 * Runs one chat channel screen over a shared Socket.IO socket, showing the channel's messages in a
 * RecyclerView and letting the user send, copy and delete messages and toggle the channel as a
 * favorite. On resume the socket is connected or reused, and the events arrive in order: connect
 * leads to auth, auth_success leads to join, and join_ok leads to req_log, whose reply fills the
 * list. Sent messages are added at once as unconfirmed entries and are confirmed when the server
 * echoes them back with the same ts. A background thread fetches link previews and passes them to
 * the main thread through a Handler, which then sends a second "meta" message. On pause the
 * activity leaves the channel and removes every listener it added.
 */
package net.ib.mn.talk

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.RecyclerView
import android.text.InputFilter
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.android.volley.VolleyError
import com.idol.app.IdolApplication
import com.nostra13.universalimageloader.core.ImageLoader

import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_tvtalk_chatroom.*

import net.ib.mn.account.IdolAccount
import net.ib.mn.activity.BaseActivity
import net.ib.mn.addon.IdolGson
import net.ib.mn.dialog.BaseDialogFragment
import net.ib.mn.model.LinkDataModel
import net.ib.mn.remote.ApiResources
import net.ib.mn.remote.RobustErrorListener
import net.ib.mn.remote.RobustListener
import net.ib.mn.utils.ApiCacheManager
import net.ib.mn.utils.LinearLayoutManagerWrapper
import net.ib.mn.utils.Util

import org.json.JSONException
import org.json.JSONObject

import com.exodus.myloveidol.R

/**
 * Also receives the confirm-dialog result through BaseDialogFragment.DialogResultHandler, which is
 * how a message delete gets sent to the server.
 */
class TalkChatRoomActivity : BaseActivity(), BaseDialogFragment.DialogResultHandler {

    private lateinit var context: Context
    private lateinit var account: IdolAccount
    /**
     * Read from the "channel" Serializable extra in onCreate, and handed back to the caller in
     * onBackPressed with its favorite flag updated.
     */
    private lateinit var channel: TalkChannelModel
    /**
     * Flipped on each successful favorite change, so an add followed by a remove returns it to
     * false and the caller sees no net change.
     */
    private var isChangedFavorites = false       // 즐겨찾기 변경 여부

    /**
     * Assigned only in joinOkListener; sendMessage and handleLinkMessage read it only once joined
     * is true, which the same join sets.
     */
    private lateinit var myNickname: String
    /**
     * The socket is shared through TalkSocketManager.
     */
    private val socket = TalkSocketManager.socket

    private var isScrolling = false              // 스크롤 여부
    private lateinit var imm: InputMethodManager // 키보드 매니저
    /**
     * Read once, when the activity is created; after that only connectListener changes it, setting
     * it to true.
     */
    private var isSocketConnected = socket.connected() // 소켓 접속 여부
    /**
     * While true, the next log reply scrolls to the newest message and reveals the list. onResume
     * and socketEventOff set it back to true.
     */
    private var shouldAutoScroll = true          // 조인하자마자 스크롤 여부
    /**
     * Kept by updateScrollButtons and scrollToBottom. receiveListener uses it to decide between
     * following a new message and showing the banner.
     */
    private var isAtBottom = true                // 스크롤 다운된 위치?
    /**
     * Cleared by scrollToBottom and while the list is shorter than 100dp, so the scroll-down
     * button stays hidden in those states.
     */
    private var canShowScrollButton = true       // 스크롤 다운 버튼을 클릭해서 내려간게 아닌지 체크
    /**
     * The adapter position captured when a context menu item is chosen. onDialogResult reads it to
     * pick the message to delete, and -1 means none.
     */
    private var lastClickedMessagePosition = -1  // 삭제하기 위해 롱클릭한 item position
    private var linkThread : Thread? = null
    private var linkData : LinkDataModel? = null
    /**
     * Built during construction on the main thread, so the Handler posts link previews back to the
     * UI thread.
     */
    private val linkHandler = LinkHandler(this)

    private lateinit var imageLoader : ImageLoader
    /**
     * This one list is the adapter's backing data. It is only changed on the UI thread, each
     * change followed by the matching notify call.
     */
    private val messages = ArrayList<TalkMessageModel>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tvtalk_chatroom)

        context = this
        account = IdolAccount.getAccount(context)

        val extras = intent.extras
        // The cast throws if the extra is missing or holds another type, so callers must always
        // put a TalkChannelModel under "channel".
        channel = extras.getSerializable("channel") as TalkChannelModel

        imageLoader = IdolApplication.getInstance(context).globalProfileImageLoader
        setupActionBarTitle()
        setDescription()

        // Initialize messages list
        if (messages.isNotEmpty()) messages.clear()

        // 메세지 리스트 설정
        val linearLayoutManager = LinearLayoutManagerWrapper(context, RecyclerView.VERTICAL, false)
        messageView.layoutManager = linearLayoutManager
        // Passes openLink as the adapter's callback, so links tapped inside messages open through
        // extractUrl.
        messageView.adapter = TalkMessageAdapter(context, messages, account,
                imageLoader, ::openLink)
        // Registering the list for a context menu is what leads to onContextItemSelected, which
        // offers copy and delete.
        registerForContextMenu(messageView)

        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Input is capped at 200 characters before filtering; sendMessage applies no further
        // length check.
        messageInput.filters = arrayOf(InputFilter.LengthFilter(200))
        messageInput.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                hideKeyboard(v)
            }
        }

        // Set scroll to bottom button
        scrollToBottomBtn.setOnClickListener { scrollToBottom() }
        // Scroll to bottom if new messages banner is clicked
        newMessageWrapper.setOnClickListener { scrollToBottom() }

        // Both listeners depend on the layout manager and adapter set above, and they drive the
        // scroll-down button and banner state.
        setScrollListener()
        setLayoutChangeListener()
    }

    // 주소 해석
    private fun openLink(url: String) {
        // The link opens as an ACTION_VIEW intent in the BROWSABLE category, so only activities
        // that accept browsable links can handle it.
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        val u = Util.extractUrl(url)
        // Nothing is opened unless a URL can be extracted, and only the extracted URL is parsed
        // into the Uri.
        if( u.isNullOrEmpty() ) return

        intent.data = Uri.parse(u)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()

        // Reset so that the log loaded after this join scrolls to the newest message, the same as
        // on first entry.
        shouldAutoScroll = true
        if (!isSocketConnected) {
            // Connect socket if disconnected before
            connectSocket()
        } else {
            // With the socket already connected and authenticated, the auth step is skipped:
            // listeners are re-added and join is sent straight away, since onPause removed them.
            registerSocketListeners()
            // Join the chat channel
            socket.emit("join", JSONObject().put("channel", channel.modelId))
        }

        Util.log(javaClass.simpleName + ":: onResume")
    }

    private fun hideKeyboard(view: View) {
        imm.hideSoftInputFromWindow(view.windowToken,  0) // hide keyboard
    }

    private fun showKeyboard(view: View) {
        // refresh focus
        if (view.requestFocus()) {
            // show keyboard
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onBackPressed() {
        val intent = Intent()
        // Hands the favorite change and the updated channel back to the caller, which can then
        // refresh its own list.
        intent.putExtra("isChangedFavorites", isChangedFavorites)
        intent.putExtra("channel", channel)
        setResult(Activity.RESULT_OK, intent)
        finish()
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        leaveChatRoom()
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val favoritesRes = when {
            // Picks the icon from channel.favorite, so after a successful toggle a menu refresh
            // still shows the current state.
            channel.favorite -> { R.drawable.btn_tvtalk_favorite_on }
            else -> { R.drawable.btn_tvtalk_favorite_off }
        }
        menu?.findItem(R.id.favorites)?.setIcon(favoritesRes)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.tvtalk_chatroom_menu, menu)
        // The checked flag holds the favorite state that toggleFavorite reads to choose between
        // removing and adding.
        menu?.findItem(R.id.favorites)?.isChecked = channel.favorite
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.favorites) {
            toggleFavorite(item)
            return true
        }
        return super.onOptionsItemSelected(item)

    }

    // 즐겨찾기 처리
    private fun toggleFavorite(item: MenuItem) {
        // isChecked mirrors channel.favorite from onCreateOptionsMenu. UI and local state change
        // only on a "success" response, and errors leave everything as it was.
        if (item.isChecked) {
            // Remove the channel from favorites
            ApiResources.purchaseItemBurningDay(this, channel.modelId,
                object : RobustListener(this) {
                    override fun onSuccess(response: JSONObject) {
                        if (response.optBoolean("success")) {
                            // Checked state, icon, channel flag and the shared favorites list are
                            // all updated together, so they stay in step.
                            item.isChecked = false // 즐겨찾기 해제 상태
                            item.setIcon(R.drawable.btn_tvtalk_favorite_off)
                            channel.favorite = false
                            isChangedFavorites = !isChangedFavorites
                            // Maintain local favorite list
                            TalkFavoritesManager.removeFavorite(channel.modelId)
                        }
                    }
                }, object : RobustErrorListener (this) {
                    override fun onErrorResponse(error: VolleyError, msg: String) {
                    }
                })

        } else {
            // Add the channel to favorites
            ApiResources.purchaseItemCommunityPush(this, channel.modelId,
                object : RobustListener(this) {
                    override fun onSuccess(response: JSONObject) {
                        if (response.optBoolean("success")) {
                            // Clears the cached "talks/favorites" response only when a favorite is
                            // added, so a later favorites request fetches fresh data.
                            ApiCacheManager.getInstance().clearCache("talks/favorites")
                            item.isChecked = true
                            item.setIcon(R.drawable.btn_tvtalk_favorite_on)
                            channel.favorite = true
                            isChangedFavorites = !isChangedFavorites
                            // Maintain local favorite list
                            TalkFavoritesManager.addFavorite(channel.modelId)
                        }
                    }
                }, object : RobustErrorListener (this) {
                    override fun onErrorResponse(error: VolleyError, msg: String) {
                    }
                })
        }
    }

    private fun setupActionBarTitle() {
        // Set Up Action bar
        supportActionBar?.run {
            // A system language starting with "ko" selects the channel's title; any other language
            // selects titleEn.
            title = when {
                Util.getSystemLanguage(context).startsWith("ko") -> {
                    getString(R.string.tvtalk) + " - " + channel.title
                }
                else -> {
                    getString(R.string.tvtalk) + " - " + channel.titleEn
                }
            }
        }
    }


    // 채널 설명 출력
    private fun setDescription() {
        // Set channel description text
        val description = when {
            // Compares with == true because getSystemLanguage may return null here, and a null
            // language falls through to descriptionEn.
            Util.getSystemLanguage(context)?.startsWith("ko") == true -> {
                channel.description
            }
            else -> {
                channel.descriptionEn
            }
        }

        // Show description text
        when {
            // An empty or null description hides the view, so no blank strip is left above the
            // messages.
            !description.isNullOrEmpty() -> {
                description_view.text = description
                description_view.visibility = View.VISIBLE
            }
            else -> {
                if (description_view.visibility == View.VISIBLE) {
                    description_view.visibility = View.GONE
                }
            }
        }
    }

    private fun connectSocket() {
        // Adds the connect listener only while marked disconnected. connect() is called either way
        // and starts the handshake that ends in auth.
        if (!isSocketConnected) {
            //Connect to socket
            socket.on(Socket.EVENT_CONNECT, connectListener)
        }
        socket.connect()
    }

    // 콜백이면서 실재 소켓이 연결되는 부분
    private val connectListener = Emitter.Listener { _ ->
        if (!isSocketConnected) {
            // Set before the listeners are registered, so a second connect event on the shared
            // socket takes the else branch and does not authenticate again.
            isSocketConnected = true
            registerSocketListeners() // 리스너 등록

            val account = IdolAccount.getAccount(context)
            if(account != null) {
                //Auth when connected
                val credential = account.email + ":" + account.domain + ":" + account.token
                val cre64 = Base64.encodeToString(credential.toByteArray(), Base64.NO_WRAP)
                val token64 = "Basic $cre64"
                // 인증 요청
                socket.emit("auth", JSONObject().put("auth", token64))

                Util.log(javaClass.simpleName + ":: connected")
            }

        } else {
            Util.log(javaClass.simpleName + ":: socket is already")
        }

    }

    /**
     * Registration is skipped when the shared socket already has any listener for that event. This
     * keeps calls from both onResume and connectListener from adding duplicates.
     */
    private fun registerSocketListeners() {
        if(!socket.hasListeners("auth_success")) { // 인증 성공 콜백
            socket.on("auth_success", authSuccessListener)
        }
        if(!socket.hasListeners("join_ok")) { // 채널 입장 콜백
            Util.log("${javaClass.simpleName}::request onJoinOk")
            socket.on("join_ok", joinOkListener)
        }
        if(!socket.hasListeners("log")) { // 리스트 요청 콜백
            Util.log("${javaClass.simpleName}::request talkLog")
            socket.on("log", logListener)
        }
        if(!socket.hasListeners("receive")) { //  메세지 및 링크 수신 콜백
            socket.on("receive", receiveListener)
        } // 메세지 삭제(서버) 콜백
        if(!socket.hasListeners("delete_success")) {
            socket.on("delete_success", deleteSuccessListener)
        }

    }

    private fun socketEventOff() {
        Util.log("${javaClass.simpleName}::socketEventOff")
        // Sends leave only when a join_ok listener is present, which means listeners were
        // registered on this socket; it also resets joined and auto-scroll for the next resume.
        if(socket.hasListeners("join_ok")) {
            socket.emit("leave", JSONObject().put("channel", channel.modelId))
            joined = false
            shouldAutoScroll = true
            Util.log("${javaClass.simpleName}::emit_tvtalk_leave")
        }

        // Remove event listeners
        socket.off(Socket.EVENT_CONNECT, connectListener)
        // Each off call names the exact listener instance, so listeners that other screens added
        // to the shared socket for the same events stay in place.
        socket.off("auth_success", authSuccessListener)
        socket.off("join_ok", joinOkListener)
        socket.off("log", logListener)
        socket.off("receive", receiveListener)
        socket.off("delete_success", deleteSuccessListener)
    }

    private fun leaveChatRoom() {
        // Runs from onPause, so leaving the screen for any reason stops the callbacks that touch
        // this activity's views.
        socketEventOff()
        hideKeyboard(messageInput)
    }

    /**
     * Set on the UI thread once join_ok has arrived and cleared on leave. While false, sending
     * shows a connection error toast.
     */
    private var joined = false
    // 인증 성공시
    private val authSuccessListener = Emitter.Listener { args ->
        try {
            // The first argument must be a Boolean true for the join to be sent; a false value, or
            // a missing or differently typed argument, quietly does nothing.
            if(args[0] as Boolean) {
                Util.log("idoltalk::socket ${channel.modelId}")
                // Join the chat channel
                socket.emit("join", JSONObject().put("channel", channel.modelId))
            }
        } catch (e: Exception) {
        }
    }


    // 채팅방 입장
    private val joinOkListener = Emitter.Listener { args ->
        Util.log("${javaClass.simpleName}::get onJoinOk")
        // The listener runs on the socket's thread, so all view updates below go through
        // runOnUiThread.
        try {
            Util.log("${javaClass.simpleName}::onJoinOk")
            val data = args[0] as JSONObject
            myNickname = data.optString("name")
            // Show nick name
            runOnUiThread {
                try {
                    nickname.text = myNickname
                    joined = true
                    // 전송 버튼 리스너 지정
                    footer.setOnClickListener{ showKeyboard(messageInput) }
                    // The send handler is attached only after a join succeeds. Messages that are
                    // only whitespace are never sent.
                    submitBtn.setOnClickListener {
                        if (messageInput.text.trim().isNotEmpty()) {
                            sendMessage(messageInput.text.toString())
                        }
                    }
                } catch (e : Exception) { }
            }

            // Request log data
            requestLog(shouldAutoScroll)

        } catch (e: JSONException) {
            Util.log("${javaClass.simpleName}::onJoinOk ERROR ${e.message}")
        }
    }

    /**
     * Adds the message locally as unconfirmed, emits it with ts set to the current time, then
     * starts a preview fetch when the filtered text holds a URL.
     */
    private fun sendMessage(message: String) {
        if (joined) {
            val filtered = Util.filterMessage(this, message)
            val url = Util.extractUrl(filtered)
            val now = System.currentTimeMillis()
            // 클라이언트에서 새로운 메세지를 추가
            val jsonObj = JSONObject()
                    .put("user",
                            JSONObject()
                                    .put("id", account.userModel.id)
                                    .put("nickname", myNickname)
                    )
                    .put("type", "chat")
                    .put("msg", filtered)
                    .put("date", now)
                    .put("ts", now)
            // Builds the local copy through the same Gson path as server messages, so the adapter
            // sees an identical model.
            val tmpMessage = IdolGson.createGson(false)
                    .fromJson(jsonObj.toString(), TalkMessageModel::class.java)
            tmpMessage.isSet = false // Not yet confirmed by the server
            messages.add(tmpMessage)
            messageView.adapter.notifyItemInserted(messages.size-1)

            if(isSocketConnected) {
                // 서버에 전송
                val json = JSONObject().put("channel", channel.modelId)

                // The ts sent here comes back in the server echo, and receiveListener matches on
                // it to confirm this local entry.
                socket.emit("send", json
                        .put("msg", filtered.trim())
                        .put("type", "chat")
                        .put("ts", now)
                )
                if(url != "") {
                    // Fetching link data runs off the main thread. A non-null result goes to
                    // linkHandler, which turns it into a "meta" message.
                    linkThread = Thread {
                        try {
                            var tmp = Util.getLinkData(url)
                            tmp?.let {
                                // Falls back to the URL taken from the typed text when the fetched
                                // data has no usable URL.
                                if(Util.extractUrl(it.url).isNullOrEmpty())
                                    it.url = url
                                val msg = linkHandler.obtainMessage()
                                msg.what = 0
                                msg.obj = tmp
                                linkHandler.sendMessage(msg)
                            }
                        } catch(e : Exception) {
                            Util.log("Exception")
                        }
                    }
                    linkThread?.start()
                }
            }
            // The list always jumps to the newest message after a send, even when no socket is
            // connected and nothing was emitted.
            scrollToBottom()
            messageInput.text.clear()
            hideKeyboard(messageInput)
        } else {
            Toast.makeText(this, R.string.desc_failed_to_connect_internet, Toast.LENGTH_SHORT).show()
        }

    }

    // 지난 메세지 요청 함수
    private fun requestLog(fromStart: Boolean) {

        // Asks for 30 messages at a time; index 0 asks for the newest ones, and a message date
        // asks for the ones before it.
        val json = JSONObject()
        json.put("channel", channel.modelId).put("limit", 30)
        Util.log("${javaClass.simpleName}::requestLog")

        if (fromStart) {
            // 채틀 입장 시 중복 출력 방지
            if (messages.isNotEmpty()) {
                // Cleared on the UI thread, where the adapter reads the list, before the log that
                // req_log asks for is prepended there.
                runOnUiThread {
                    // Clears on the UI thread, where the adapter reads the list, before req_log's
                    // reply is prepended there.
                    val itemCount = messages.size
                    messages.clear()
                    try {
                        messageView.adapter.notifyItemRangeRemoved(0, itemCount)
                    } catch (e: Exception) {}
                }
            }
            json.put("index", 0)
        } else {
            // Uses the date of the oldest loaded message as the index, so the next page ends where
            // the list currently begins.
            json.put("index", messages[0].date)
        }
        socket.emit("req_log", json)
    }

    // 서버에서 받은 지난 메시지 처리
    private val logListener = Emitter.Listener { args ->
        try {
            val data = args[0] as JSONObject

            val log = data.getJSONArray("log")
            val len = log.length()
            runOnUiThread{
                try {
                    // Each entry is put at position 0 in turn, so the list ends up in reverse log
                    // order: a log [a, b, c] becomes [c, b, a, …].
                    for (i in 0..len - 1) {
                        prependMessage(log.get(i).toString())
                    }
                    // Notify inserted log data
                    messageView.adapter.notifyItemRangeInserted(0, len)
                    // Notify adapter that the initial message is set
                    messageView.adapter.notifyItemChanged(len)
                    // Scroll to initial message
                    messageView.scrollToPosition(if (len > 0) len - 1 else 0)

                    // On the first load, the list is revealed and jumped to the bottom. A load of
                    // older messages instead scrolls smoothly to the old first item.
                    if (shouldAutoScroll) {
                        shouldAutoScroll = false
                        Util.log(messageView.toString())
                        messageViewVisibleWrapper.visibility = View.VISIBLE
                        scrollToBottom()
                    } else {
                        messageView.smoothScrollToPosition(len)
                    }
                } catch(e : Exception) {
                    Util.log("messageview::${e}")

                }

            }

            Util.log("${javaClass.simpleName}::onReceiveLog $log")
        } catch (e: JSONException) {
            Util.log("${javaClass.simpleName}::onReceiveLog ERROR ${e.message}")
        }
    }

    // 지난 메세지를 리스트 앞에 추가
    private fun prependMessage(data: String) {
        // Log entries count as confirmed by the server, so isSet is true.
        val message= IdolGson.createGson(false)
                .fromJson(data, TalkMessageModel::class.java)
        message.isSet = true
        messages.add(0, message)
    }

    // 새 메세지 도착시 배너 출력
    private fun showNewMessageBanner(msg: String, nickname : String) {
        // Create banner with an arbitrary message
        newMessage.text = msg
        newMessageNickname.text = nickname
        // Show banner and hide scrollToBottomBtnWrapper
        scrollToBottomBtnWrapper.visibility = View.GONE
        newMessageWrapper.visibility = View.VISIBLE
    }

    // 메세지 추가 스크롤
    private val receiveListener = Emitter.Listener { args ->
        Util.log("${javaClass.simpleName}::receivedMessage")

        try {
            val data = args[0] as JSONObject
            val message = IdolGson.createGson(false)
                    .fromJson(data.toString(), TalkMessageModel::class.java)

            runOnUiThread {
                try {
                    // Messages from this user are the server's echo of a local send and update the
                    // unconfirmed entry. Messages from anyone else are appended.
                    if (message.user.id == account.userModel.id ) {
                        // 클라이언트상에서 갱신
                        var updateIndex = -1
                        var i = messages.size - 1
                        // Only the newest 100 entries are searched. With 250 messages the loop
                        // checks indexes 249 down to 150; with 40 it checks all of them, down to
                        // 0.
                        val e = if (messages.size > 100) messages.size - 100 else 0

                        while (i >= e) {
                            if (messages[i].ts == message.ts) {
                                updateIndex = i
                                break
                            }
                            i--
                        }
                        // Update a message with server data
                        if (updateIndex != -1) {
                            messages[updateIndex].isSet = true
                            messages[updateIndex].msg = message.msg
                            messages[updateIndex].date = message.date
                            messageView.adapter.notifyItemChanged(updateIndex)
                        } else {
                            // No unconfirmed entry matched within that window, so the echo is
                            // appended as a new, confirmed message.
                            message.isSet = true
                            messages.add(message)
                            messageView.adapter.notifyItemInserted(messages.size - 1)
                        }

                    }
                    // Update UI to show the message
                    else {
                        // The layout manager state is saved and restored around the insert, so a
                        // reader scrolled up keeps their place.
                        val position = messageView.layoutManager.onSaveInstanceState()
                        messages.add(message)
                        messageView.adapter.notifyItemInserted(messages.size - 1)
                        messageView.layoutManager.onRestoreInstanceState(position)

                        if (isAtBottom) {
                            scrollToBottom()
                        } else {
                            showNewMessageBanner(
                                    message.msg,
                                    message.user.nickname
                            )
                        }
                    }
                } catch (e : Exception) {}
            }

        } catch (e: JSONException) {
            Util.log("${javaClass.simpleName}::onReceiveMessage ERROR ${e.message}")
        }

    }

    // 메세지 삭제 결과 처리
    private val deleteSuccessListener = Emitter.Listener { args ->
        try {
            val data = args[0] as JSONObject
            if (data.optBoolean("success")) {
                runOnUiThread {
                    var i = 0
                    for (message in messages) {
                        // Messages are matched on date, the same value onDialogResult sends as the
                        // index. Only the first match is removed, and the loop stops straight
                        // after removing it.
                        if (message.date != data.optLong("index")) {
                            i++
                            continue
                        }
                        messages.removeAt(i)
                        messageView.adapter.notifyItemRemoved(i)
                        if (message.user.id == account.userModel.id) {
                            Toast.makeText(context, R.string.tiele_friend_delete_result, Toast.LENGTH_SHORT).show()
                        }
                        break
                    }
                }
            } else {
                runOnUiThread {
                    Toast.makeText(context, R.string.msg_error_ok, Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: JSONException) {
            Util.log("${javaClass.simpleName}::onDeleteOk ERROR ${e.message}")
            runOnUiThread {
                Toast.makeText(context, R.string.msg_error_ok, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 스크롤 버튼 처리
    private fun updateScrollButtons() {
        // Shows the button when more than one screen of content lies below the visible area. With
        // range 5000, offset 3000 and extent 800, 2000 is greater than 1600, so the button
        // appears.
        if (messageView.computeVerticalScrollRange() - messageView.computeVerticalScrollOffset() >
                messageView.computeVerticalScrollExtent() * 2) {
            // Show scrollToBottomBtn
            if (canShowScrollButton) {
                scrollToBottomBtnWrapper.visibility = View.VISIBLE
            }
            if (isAtBottom) {
                isAtBottom = false
            }
        } else {
            // Hide banner and scroll to bottom button
            scrollToBottomBtnWrapper.visibility = View.GONE
            newMessageWrapper.visibility = View.GONE
            if (!isAtBottom) {
                isAtBottom = true
            }
        }
    }

    // 스크롤링 버튼을 클릭했을경우
    private fun scrollToBottom() {
        // Jumps to the last adapter item and marks the view as at the bottom. It also clears
        // canShowScrollButton, so the next layout change keeps the list pinned to the bottom.
        messageView.scrollToPosition(messageView.adapter.itemCount-1)

        // Hide banner and scroll to bottom button
        scrollToBottomBtnWrapper.visibility = View.GONE
        newMessageWrapper.visibility = View.GONE
        isAtBottom = true
        canShowScrollButton = false
    }

    // 스크롤 리스너
    private fun setScrollListener() {
        //MessageView's scroll change effect
        messageView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // isScrolling is true only from a user drag until the list settles, so
                // programmatic scrolls never trigger paging or button updates.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isScrolling = true
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isScrolling = false
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if( isScrolling) {
                    // Reaching the top of the list during a drag asks for older messages.
                    // isScrolling is then cleared, so a drag sends one request.
                    if(!messageView.canScrollVertically(-1) && dy <= 0) {
                        requestLog(shouldAutoScroll) // 지난 메세지 요청
                        isScrolling = false
                    }
                    // Button state is only updated while content remains below. At the very bottom
                    // this check is skipped, and the state set elsewhere stays.
                    if(messageView.canScrollVertically(1)) { // 스크롤 다운버튼 업데이트
                        updateScrollButtons()
                    }
                }

            }
        })
    }

    // 레이아웃 변경 리스너
    private fun setLayoutChangeListener() {
        // Ensure no scrollDownButtons can appear when keypad is visible
        messageView.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            Util.log("her")
            // After scrollToBottom, a layout change such as the keyboard opening keeps the list
            // pinned to the newest message.
            if (!canShowScrollButton) {
                scrollToBottom()
            }
            // A list shorter than 100dp, for example when the keyboard is up, hides the button and
            // banner; they may show again once the list is back to full height.
            if (messageView.height < Util.dpToPx(context, 100f)) {
                canShowScrollButton = false
                scrollToBottomBtnWrapper.visibility = View.GONE
                newMessageWrapper.visibility = View.GONE
            } else {
                canShowScrollButton = true
            }
        }
    }



    override fun onDialogResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 10 matches the delete dialog opened in onContextItemSelected. Only result
        // code 1 sends the delete, using the chosen message's date as its index.
        if (requestCode == 10 && resultCode == 1) {
            try {
                val json = JSONObject()
                        .put("channel", channel.modelId)
                        .put("index", messages[lastClickedMessagePosition].date)
                socket.emit("delete", json)
                lastClickedMessagePosition = -1

            } catch (e:Exception) {
                Toast.makeText(context, R.string.msg_error_ok, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 컨텍스트 메뉴 처리
    override fun onContextItemSelected(item: MenuItem?): Boolean {
        Util.log("${javaClass.simpleName}::${item.toString()}")
        val selected = messageView.adapter as TalkMessageAdapter
        // The adapter records which item was long-pressed, and that position selects the message
        // for both the copy and delete actions.
        lastClickedMessagePosition = selected.selectedPosition
        val message = messages[lastClickedMessagePosition]
        when(item?.itemId) {
            1 -> {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // 멘션이 적용된 경우는 사용자 이름 부분을 제외하고 메세지 복사
                var str = message.msg
                try {
                    // Strips mention tokens of the form @{id:name} before copying, so "@{12:Mina}
                    // hi" is copied as " hi".
                    str = Regex("@\\{\\d+\\:([^\\}]+)\\}").replace(str, "")
                } catch (e:Exception) {

                }

                val clip = ClipData.newPlainText("Copied text", str)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
            }
            2 -> { // 메세지 삭제
                // The delete goes out only after the dialog returns its result through
                // onDialogResult.
                var dialog = MessageRemoveDialogFragment.newInstance()
                dialog.setRequestCode(10)
                dialog.show(supportFragmentManager, "remove")
            }
        }
        return super.onContextItemSelected(item)
    }

    /**
     * Runs on the main thread through LinkHandler, once the preview fetch started in sendMessage
     * has finished. It sends the preview as a "meta" message that follows the same
     * unconfirmed-then-echo path as text messages.
     */
    private fun handleLinkMessage(msg: Message) {
        val li = msg.obj as LinkDataModel
        linkData = li

        if(joined) {
            val now = System.currentTimeMillis()
            // 클라이언트상에서 링크 메세지 set
            val jsonObj = JSONObject()
                    .put("user",
                            JSONObject()
                                    .put("id", account.userModel.id)
                                    .put("nickname", myNickname)
                    )
                    .put("type", "meta")
                    .put("msg", li.title)
                    .put("date", now)
                    .put("ts", now)
                    .put("url", li.url)
                    .put("imageUrl", li.imageUrl)
                    .put("desc", li.description)
                    .put("title", li.title)

            val tmpMessage = IdolGson.createGson(false)
                    .fromJson(jsonObj.toString(), TalkMessageModel::class.java)
            tmpMessage.isSet = false // Not yet confirmed by the server
            messages.add(tmpMessage)
            messageView.adapter.notifyItemInserted(messages.size-1)
            // Scrolls smoothly here, unlike the jump in sendMessage, because the text message has
            // already been scrolled into view.
            messageView.smoothScrollToPosition(messages.size-1)

            if (isSocketConnected) {
                // 서버에 전송
                val json = JSONObject().put("channel", channel.modelId)
                // The preview title serves as the message text, and ts is a new current time, so
                // the server echo matches this preview entry and not the earlier text message.
                socket.emit("send", json
                            .put("msg", li.title)
                            .put("type", "meta")
                            .put("ts", now)
                            .put("url", li.url)
                            .put("imageUrl", li.imageUrl)
                            .put("desc", li.description)
                            .put("title", li.title)
                    )
            }

        }
        else { //  네트워크가 되지 않을때
            Toast.makeText(this, R.string.desc_failed_to_connect_internet, Toast.LENGTH_SHORT).show()
        }


    }
    private class LinkHandler(activity: TalkChatRoomActivity) : Handler() {
        /**
         * Holds the activity weakly, so a preview arriving after the activity is gone is dropped
         * and does not keep it in memory.
         */
        private val mActivity: WeakReference<TalkChatRoomActivity> = WeakReference<TalkChatRoomActivity>(activity)

        override fun handleMessage(msg: Message) {
            val activity = mActivity.get()
            activity?.handleLinkMessage(msg)
        }
    }
    companion object
}
