/*
 * Keeps the lock-screen background image paths as a JSON array in the preference pref_lock_bgs.
 * Each operation reads the list afresh through loadList, and any change writes the whole list
 * back. copyToLockScreen first prunes entries whose files are gone, then copies the picked content
 * URI into the app's files/lockscreen directory and appends the new path. removeEntry drops one
 * path.
 */
package net.ib.mn.utils

import android.content.Context
import android.net.Uri
import net.ib.mn.addon.IdolGson
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder

class LockScreenManager {
    companion object {
        val prefKey = "pref_lock_bgs"

        fun loadList(context: Context): ArrayList<String> {
            val json = Util.getPreference(context, prefKey)
            // If Gson yields null, as it does for a null or empty string, an empty list is
            // returned instead.
            return (IdolGson.createGson().fromJson(json, ArrayList::class.java) as ArrayList<String>?) ?: ArrayList<String>()
        }

        fun getBackgrounds(context: Context) = loadList(context)

        fun getBackgroundCount(context: Context): Int {
            return loadList(context).size
        }

        fun pruneMissingFiles(context: Context) : ArrayList<String> {
            val list = loadList(context)

            // i advances only when an item is kept, because removeAt shifts the next item into
            // slot i; for ["a","b"] with "a" missing, "a" is removed, len becomes 1, and "b" is
            // then checked at index 0.
            var i = 0
            var len = list.size
            while (i < len) {
                val item = list[i]
                val pic = File(item)
                val picSize = pic.length()

                if (!pic.exists()) {
                    list.removeAt(i)
                    len--
                } else {
                    i++
                }
            }

            val json: String = IdolGson.createGson().toJson(list)
            Util.setPreference(context, prefKey, json)

            return list
        }

        fun copyToLockScreen(context: Context, uri: Uri): String {
            val list: ArrayList<String> = pruneMissingFiles(context)

            val outPath = context.filesDir.absolutePath + "/lockscreen"
            val outDir = File(outPath)
            if (!outDir.exists()) {
                outDir.mkdir()
            }

            val picPath = uri.path
            val imageURL = URLDecoder.decode(uri.path, "UTF-8")
            val parts = imageURL.split("/")
            // The file name is the last '/'-separated piece of the decoded path; the false append
            // flag below truncates any existing file with that name.
            val fileName = parts[parts.size - 1]

            val outPicPath = outDir.absolutePath + "/" + fileName

            var failed = false
            var inBuffer: BufferedInputStream? = null
            var outBuffer: BufferedOutputStream? = null
            try {
                val inStream = context.contentResolver.openInputStream(uri)
                inBuffer = BufferedInputStream(inStream)

                val outStream = FileOutputStream(outPicPath, false)
                outBuffer = BufferedOutputStream(outStream)

                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                var buffer: ByteArray = ByteArray(1024)
                var len = inBuffer.read(buffer)
                while (len != -1) {
                    outBuffer.write(buffer, 0, len)
                    len = inBuffer.read(buffer)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                failed = true
            } finally {
                // A close failure also marks the copy as failed, since closing the buffered output
                // stream is what writes its remaining bytes.
                try {
                    if (inBuffer != null) {
                        inBuffer.close()
                    }
                    if (outBuffer != null) {
                        outBuffer.close()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    failed = true
                }
            }

            if (failed) {
                // Only a file that this call opened for writing is removed.
                if (outBuffer != null) File(outPicPath).delete()
                // An empty string tells the caller the copy failed; the list that
                // pruneMissingFiles saved stays without the new path.
                return ""
            }

            list.add(outPicPath)

            val json = IdolGson.createGson().toJson(list)
            Util.setPreference(context, prefKey, json)

            return outPicPath
        }

        /**
         * Removes only the first path equal to tag; with an empty or non-matching list, the list
         * is saved back unchanged.
         */
        fun removeEntry(context: Context, tag: String) {
            val list : ArrayList<String> = loadList(context)

            val last = list.size - 1
            var i = 0
            if (last >= 0) {
                do {
                    val item = list[i]
                    if (item.contentEquals(tag)) {
                        list.removeAt(i)
                        break
                    }
                    if (i == last) {
                        break
                    } else {
                        i++
                    }
                } while (true)
            }

            val json = IdolGson.createGson().toJson(list)
            Util.setPreference(context, prefKey, json)
        }

    }
}
