/*
 * Mutable set of link fields; each is nullable and stays null unless passed in.
 */
package net.ib.mn.model

data class LinkDataModel(
    var imageUrl: String? = null,
    var title: String? = null,
    var description: String? = null,
    var host: String? = null,
    var url: String? = null
)
