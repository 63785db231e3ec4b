// Stand-in for what the Kotlin Android Extensions plugin would generate for layout activity_tvtalk_chatroom (one view property an id).
package kotlinx.android.synthetic.main.activity_tvtalk_chatroom

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.exodus.myloveidol.R

/**
 * Each getter in this stub calls findViewById on every read, while the real plugin's accessors
 * cache the views they find for each activity.
 */
val Activity.description_view: TextView get() = findViewById(R.id.description_view)
val Activity.footer: RelativeLayout get() = findViewById(R.id.footer)
val Activity.nickname: TextView get() = findViewById(R.id.nickname)
val Activity.submitBtn: Button get() = findViewById(R.id.submitBtn)
val Activity.messageInput: EditText get() = findViewById(R.id.messageInput)
val Activity.messageViewVisibleWrapper: FrameLayout get() = findViewById(R.id.messageViewVisibleWrapper)
val Activity.messageView: RecyclerView get() = findViewById(R.id.messageView)
val Activity.scrollToBottomBtnWrapper: RelativeLayout get() = findViewById(R.id.scrollToBottomBtnWrapper)
val Activity.scrollToBottomBtn: ImageButton get() = findViewById(R.id.scrollToBottomBtn)
val Activity.newMessageWrapper: RelativeLayout get() = findViewById(R.id.newMessageWrapper)
val Activity.newMessageNickname: TextView get() = findViewById(R.id.newMessageNickname)
val Activity.newMessage: TextView get() = findViewById(R.id.newMessage)
