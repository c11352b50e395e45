package net.midemex.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jxmpp.jid.parts.Resourcepart
import java.util.Properties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The passenger's connection to the chat server, through which the driver's position, the ride's
 * status changes and the driver's chat messages arrive.
 *
 * Started with the extras "user" and "pwd" (UserService.connectXmpp): a user "name@domain/resource"
 * logs in as such; a guest comes as a bare random name with an empty password and logs in on the
 * guest domain. Once logged in it broadcasts "net.midemex.update.jabberid" with its JID (extra
 * "jabberId"), so the map screen registers it at the web service, and then every message body it
 * receives as "net.midemex.update.location" (extra "message"); LocationReceiver tells positions
 * from status messages. Starting it again (UserService.reConnectXmpp) logs in anew unless the same
 * user is still connected, in which case the JID is broadcast again for the screen that asked.
 */
class ConnectXmpp : Service() {

    companion object {
        private const val TAG = "TAG_CONNECT_XMPP"

        private val settings = Properties().apply {
            ConnectXmpp::class.java.classLoader?.getResourceAsStream("settings.properties")?.use { load(it.reader(Charsets.UTF_8)) }
        }

        // Server address and guest domain, from settings.properties; a run or test may point them
        // elsewhere before the service starts.
        var host: String = settings.getProperty("xmpp_host", "127.0.0.1")
        var port: Int = settings.getProperty("xmpp_port", "5222").toInt()
        var guestDomain: String = settings.getProperty("xmpp_domain", "chat.example")
    }

    // Network work runs here, one step at a time, never on the main thread.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var connection: XMPPTCPConnection? = null
    private var connectedUser: String? = null

    override fun onBind(intent: Intent?): IBinder = LocalBinder(this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val user = intent?.getStringExtra("user")
        val password = intent?.getStringExtra("pwd") ?: ""
        if (!user.isNullOrEmpty()) {
            worker.execute { connect(user, password) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        worker.execute { disconnect() }
        worker.shutdown()
        super.onDestroy()
    }

    private fun connect(user: String, password: String) {
        val current = connection
        if (current != null && current.isAuthenticated && connectedUser == user) {
            broadcastJabberId(current)
            return
        }
        disconnect()

        val local = user.substringBefore("@")
        val domainAndResource = if (user.contains("@")) user.substringAfter("@") else guestDomain
        val domain = domainAndResource.substringBefore("/")
        val resource = if (domainAndResource.contains("/")) domainAndResource.substringAfter("/") else null

        val newConnection = try {
            login(local, domain, resource, password, anonymous = false)
        } catch (e: Exception) {
            Log.e(TAG, "login of $local@$domain failed: ${e.message}")
            // A guest may only be known to the server as an anonymous user.
            if (password.isEmpty()) {
                try {
                    login(local, domain, resource, password, anonymous = true)
                } catch (e2: Exception) {
                    Log.e(TAG, "anonymous login on $domain failed: ${e2.message}")
                    null
                }
            } else null
        } ?: return

        connection = newConnection
        connectedUser = user
        broadcastJabberId(newConnection)
    }

    private fun login(local: String, domain: String, resource: String?, password: String, anonymous: Boolean): XMPPTCPConnection {
        val builder = XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain(domain)
            .setHostAddressByNameOrIp(host)
            .setPort(port)
            // The server listens on this machine only, without TLS.
            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
        if (anonymous) builder.performSaslAnonymousAuthentication()
        val newConnection = XMPPTCPConnection(builder.build())
        // Listening starts before the login, which is when messages kept for this user arrive.
        newConnection.addStanzaListener(StanzaListener { stanza ->
            val body = (stanza as Message).body
            if (body != null) {
                broadcast(Intent("net.midemex.update.location").putExtra("message", body))
            }
        }, StanzaTypeFilter.MESSAGE)
        try {
            newConnection.connect()
            when {
                anonymous -> newConnection.login()
                resource != null -> newConnection.login(local, password, Resourcepart.from(resource))
                else -> newConnection.login(local, password)
            }
        } catch (e: Exception) {
            newConnection.disconnect()
            throw e
        }
        return newConnection
    }

    private fun disconnect() {
        connection?.disconnect()
        connection = null
        connectedUser = null
    }

    private fun broadcastJabberId(connection: XMPPTCPConnection) {
        val jid = connection.user?.toString() ?: return
        broadcast(Intent("net.midemex.update.jabberid").putExtra("jabberId", jid))
    }

    // The receivers are the app's own, registered as not exported, and they touch views: the
    // broadcast names this package and is sent from the main thread.
    private fun broadcast(intent: Intent) {
        intent.setPackage(packageName)
        mainHandler.post { sendBroadcast(intent) }
    }
}
