/*
 * Names image-cache files as Util.fileNameFromUri's result plus the URI's extension, and uses
 * HashCodeFileNameGenerator for an empty URI or for any exception.
 */
package net.ib.mn.utils

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator

class CustomFileNameGenerator : FileNameGenerator {
    override fun generate(imageUri: String): String {
        if (imageUri == "") return HashCodeFileNameGenerator().generate(imageUri)
        try {
            val fileName = Util.fileNameFromUri(imageUri)
            val name = imageUri.substringBefore('#').substringBefore('?').substringAfterLast('/')
            // If the name has no dot, lastIndexOf gives -1 and substring throws, so the hash
            // fallback is used; for "a/b.jpg?x=1" the name is "b.jpg" and ext is ".jpg".
            val ext = name.substring(name.lastIndexOf("."))
            return fileName + ext
        } catch (e: Exception) {
            return HashCodeFileNameGenerator().generate(imageUri)
        }
    }
}
