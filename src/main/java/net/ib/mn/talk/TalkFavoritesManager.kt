/*
 * Process-wide singleton list of favorite IDs. It keeps duplicates, and remove deletes only the
 * first matching value.
 */
package net.ib.mn.talk

object TalkFavoritesManager {
    private var favoriteIds: ArrayList<Int> = arrayListOf()

    init {
        println("Initializing object: $this")
    }

    fun addFavorite(id: Int) {
        favoriteIds.add(id)
    }

    fun removeFavorite(id: Int) {
        favoriteIds.remove(id)
    }
}
