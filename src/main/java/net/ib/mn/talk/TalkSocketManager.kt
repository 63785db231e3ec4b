/*
 * Builds one shared socket.io client the first time TalkSocketManager is accessed. It connects to
 * ApiPaths.HOST at path /talk/ using websocket only, and uses a secure connection when the host
 * starts with https.
 */
package net.ib.mn.talk

import io.socket.client.IO
import io.socket.client.Socket
import java.net.URISyntaxException
import net.ib.mn.remote.ApiPaths
import net.ib.mn.utils.Util

object TalkSocketManager {

    var socket: Socket
        private set

    init {
        Util.log("Initializing object: ${javaClass.simpleName}")

        try {
            val opt = IO.Options().apply {
                // Use the websocket transport only
                transports = arrayOf("websocket")
                secure = ApiPaths.HOST.startsWith("https")
                path = "/talk/"
            }

            socket = IO.socket(ApiPaths.HOST, opt)
        } catch (e: URISyntaxException) {
            // A malformed host makes object initialization fail here rather than leaving socket
            // unassigned.
            throw RuntimeException(e)
        }
    }
}
