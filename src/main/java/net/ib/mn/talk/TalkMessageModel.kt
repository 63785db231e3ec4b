/*
 * Holds one chat message, filled by Gson from the JSON keys named in SerializedName, plus an isSet
 * flag that the adapter reads to decide whether to show the send spinner. isSet has no annotation,
 * so Gson maps it by its field name. The class is Serializable and replaces the data-class equals
 * and hashCode with hand-written versions over the same eleven properties.
 */
package net.ib.mn.talk

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import net.ib.mn.model.UserModel

/**
 * 톡 메시지 데이터 Model
 */
data class TalkMessageModel(

        // 메시지 전송 성공 여부를 boolean 값으로 나타냅니다.
        var isSet: Boolean,

        @SerializedName("user") val user: UserModel,

        @SerializedName("type") val type: String?,

        @SerializedName("msg") var msg: String,

        @SerializedName("date") var date: Long = 0L,

        @SerializedName("ts") val ts: Long = 0,

        @SerializedName("channel") val channel: Int,

        @SerializedName("title") val title: String?,

        @SerializedName("desc") val desc: String?,

        @SerializedName("url") val url: String?,

        @SerializedName("imageUrl") val imageUrl: String?

) : Serializable {

    companion object {}

    /**
     * Every property counts, so two copies that differ only in isSet are not equal.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is TalkMessageModel ->
                this.isSet == other.isSet &&
                        this.user == other.user &&
                        this.type == other.type &&
                        this.msg == other.msg &&
                        this.date == other.date &&
                        this.ts == other.ts &&
                        this.channel == other.channel &&
                        this.title == other.title &&
                        this.desc == other.desc &&
                        this.url == other.url &&
                        this.imageUrl == other.imageUrl
            else -> false
        }
    }

    /**
     * Builds the hash in Java style: each step multiplies the running value by 31 and adds the
     * next property's hash, with null counting as 0.
     */
    override fun hashCode(): Int {
        var result = if (isSet) 1 else 0
        result = 31 * result + (user?.hashCode()?:0)
        result = 31 * result + (type?.hashCode()?:0)
        result = 31 * result + (msg?.hashCode()?:0)
        // Each Long folds its high half into its low half. For date = 2^32 + 5, the shift gives 1,
        // the xor gives 2^32 + 4, and toInt keeps 4.
        result = 31 * result + (date xor (date ushr 32)).toInt()
        result = 31 * result + (ts xor (ts ushr 32)).toInt()
        result = 31 * result + channel
        result = 31 * result + (title?.hashCode()?:0)
        result = 31 * result + (desc?.hashCode()?:0)
        result = 31 * result + (url?.hashCode()?:0)
        result = 31 * result + (imageUrl?.hashCode()?:0)
        return result
    }
}
