/*
 * Logs one fixed line whenever a socket connection error or timeout fires.
 */
package net.ib.mn.fragment

import io.socket.emitter.Emitter

import net.ib.mn.utils.Util

internal object OnConnectErrorListener : Emitter.Listener {
    override fun call(vararg args: Any) {
        Util.log("idoltalk::Error connection")
    }
}
