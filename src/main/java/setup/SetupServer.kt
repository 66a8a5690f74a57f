package setup

import android.content.Context
import server.TvServer
import java.net.Inet4Address
import java.net.NetworkInterface

/** Adresse des Fernsehers im Heimnetz und die Einrichtungs-URL, die der QR-Code enthält. */
object SetupServer {

    /** The first IPv4 address of an interface that is up and not loopback; null without a network. */
    fun getLocalAddress(): String? {
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
        for (nif in interfaces) {
            if (!nif.isUp || nif.isLoopback) continue
            for (address in nif.inetAddresses) {
                if (address is Inet4Address) return address.hostAddress
            }
        }
        return null
    }

    /**
     * The page on the phone. The welcome screen shows no QR without an address, so the loopback
     * URL for a null address is never shown.
     */
    fun getPairingUrl(context: Context, address: String?): String =
        "http://${address ?: "127.0.0.1"}:${TvServer.PORT}/"

    fun getDisplayAddress(address: String?): String = "${address ?: "127.0.0.1"}:${TvServer.PORT}"
}
