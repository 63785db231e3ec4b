/*
 * Holds one talk channel as read from JSON by Gson. The @SerializedName annotations map snake_case
 * keys onto the fields. Public fields have private setters, so other code can read them, while
 * Gson writes the backing fields directly by reflection. favorite and lastMessage carry no
 * annotation, so Gson matches them by field name. Equality, hashing and toString all use the same
 * twelve fields.
 */
package net.ib.mn.talk

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class TalkChannelModel : Serializable {
    @get:JvmName("isFavorite") var favorite: Boolean = false
    private var lastMessage: String? = null

    @SerializedName("admin_message")
    private var adminMessage: String? = null

    @SerializedName("created_at")
    private var createdAt: String? = null

    @SerializedName("description")
    var description: String? = null
        private set

    @SerializedName("description_en")
    var descriptionEn: String? = null
        private set

    @SerializedName("id")
    var modelId: Int = 0
        private set

    @SerializedName("is_viewable")
    private var isViewable: String? = null

    @SerializedName("resource_uri")
    private var resourceUri: String? = null

    @SerializedName("title")
    var title: String? = null
        private set

    @SerializedName("title_en")
    var titleEn: String? = null
        private set

    @SerializedName("updated_at")
    private var updatedAt: String? = null

    /**
     * Every field takes part. Two channels with the same modelId are still unequal if, for
     * example, one has favorite true and the other false.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TalkChannelModel) return false

        return favorite == other.favorite &&
                lastMessage == other.lastMessage &&
                adminMessage == other.adminMessage &&
                createdAt == other.createdAt &&
                description == other.description &&
                descriptionEn == other.descriptionEn &&
                modelId == other.modelId &&
                isViewable == other.isViewable &&
                resourceUri == other.resourceUri &&
                title == other.title &&
                titleEn == other.titleEn &&
                updatedAt == other.updatedAt
    }

    /**
     * Fields are folded in the same order as in equals, each time multiplying by 31 and counting
     * null as 0. For example, favorite true starts at 1, and the next step gives 31 plus the hash
     * of lastMessage. Equal objects therefore always hash alike.
     */
    override fun hashCode(): Int {
        var result = if (favorite) 1 else 0
        result = 31 * result + (lastMessage?.hashCode() ?: 0)
        result = 31 * result + (adminMessage?.hashCode() ?: 0)
        result = 31 * result + (createdAt?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (descriptionEn?.hashCode() ?: 0)
        result = 31 * result + modelId
        result = 31 * result + (isViewable?.hashCode() ?: 0)
        result = 31 * result + (resourceUri?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (titleEn?.hashCode() ?: 0)
        result = 31 * result + (updatedAt?.hashCode() ?: 0)
        return result
    }

    /**
     * The labels mostly follow the JSON key names rather than the Kotlin names; for example,
     * modelId is printed as id.
     */
    override fun toString(): String {
        return "TalkChannelModel(" +
                "isFavorites=$favorite, " +
                "lastMessage=$lastMessage, " +
                "admin_message=$adminMessage, " +
                "created_at=$createdAt, " +
                "description=$description, " +
                "description_en=$descriptionEn, " +
                "id=$modelId, " +
                "is_viewable=$isViewable, " +
                "resource_uri=$resourceUri, " +
                "title=$title, " +
                "title_en=$titleEn, " +
                "updated_at=$updatedAt)"
    }
}
