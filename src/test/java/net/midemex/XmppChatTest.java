/*
 * Starts the passenger's chat service with a user name new to each run and waits until it
 * broadcasts its jabber id. It then connects a second, anonymous Smack client as the driver and
 * sends a position message to that id. The test passes when the service re-broadcasts the same
 * text as a location update. Both waits poll the broadcasts Robolectric has recorded.
 */
package net.midemex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.util.List;
import net.midemex.service.ConnectXmpp;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The passenger's chat connection against the XMPP server (prosody, started by .ci/run or the
 * README); the test plays the driver with a Smack client of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppChatTest {

    /**
     * Scans from the end, so the newest broadcast with that action wins; gives null while none has
     * been sent, which is the condition the waits poll on.
     */
    private static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    @Test
    public void guestLogsInAndReceivesTheDriversMessages() throws Exception {
        // System.nanoTime keeps a run from reusing a passenger name from an earlier run.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ConnectXmpp.class)
                .putExtra("user", "passageiro" + System.nanoTime()).putExtra("pwd", "");
        Robolectric.buildService(ConnectXmpp.class, start).create().startCommand(0, 1);
        Host.waitFor("the passenger's jabber id", () -> lastBroadcast("net.midemex.update.jabberid") != null);
        String passenger = lastBroadcast("net.midemex.update.jabberid").getStringExtra("jabberId");

        // The driver logs in by SASL anonymous at the same host and port the service reads, with
        // TLS turned off.
        XMPPTCPConnection driver = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("guest.chat.example").setHostAddressByNameOrIp(ConnectXmpp.Companion.getHost())
                .setPort(ConnectXmpp.Companion.getPort())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).performSaslAnonymousAuthentication().build());
        driver.connect().login();
        try {
            String position = "<pos><lat>-23.5614</lat><lng>-46.6559</lng></pos>";
            // The resource after the slash is cut off, so the chat goes to the passenger's bare
            // address.
            ChatManager.getInstanceFor(driver).chatWith(JidCreate.entityBareFrom(passenger.split("/")[0])).send(position);
            Host.waitFor("the driver's message", () -> lastBroadcast("net.midemex.update.location") != null);
            // The message must arrive as the exact text sent, with no change to the XML inside it.
            assertEquals(position, lastBroadcast("net.midemex.update.location").getStringExtra("message"));
        } finally {
            driver.disconnect();
        }
    }
}
