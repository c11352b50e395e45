/*
 * Hosts a ride's chat screen. On creation it wires a ChatPresenter to the app-wide DataManager,
 * marks the shared SolicitationService as having the chat open, and asks the presenter to fill the
 * message list. Sending starts from the button or the Enter key and goes to the presenter with the
 * ride id read from the launching intent. A LocationReceiver listens for four broadcast actions
 * only while the screen is resumed, and messages from elsewhere reach the list through
 * insertMessage. Closing the screen clears the open flag again.
 */
package net.midemex.ui.chat

import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.ChatModel
import net.midemex.receiver.LocationReceiver
import net.midemex.service.SolicitationService
import net.midemex.util.Constants

class ChatActivity : AppCompatActivity(), ChatMvpView {
    private lateinit var dataManager: DataManager
    private lateinit var mChatPresenter: ChatPresenter<net.midemex.ui.chat.ChatMvpView>
    // SOLICITATION SERVICE
    private lateinit var solicitationService: SolicitationService

    /**
     * Holds the most recently created activity for static access; getInstance throws if called
     * before any onCreate has run, because the property is lateinit.
     */
    companion object {
        private lateinit var instance: ChatActivity

        private fun setInstance(instance: ChatActivity) {
            this.instance = instance
        }

        fun getInstance(): ChatActivity {
            return this.instance
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(R.layout.activity_chat)

        dataManager = (application as MvpApp).dataManager
        mChatPresenter = ChatPresenter(dataManager)
        mChatPresenter.onAttach(this)


        // Created here so onResume can register it; onPause still checks isInitialized before
        // unregistering.
        chatReceiver = LocationReceiver()

        solicitationService = (application as MvpApp).solicitationService
        // Stays true until finish resets it.
        solicitationService.chatOpen = true

        // Defaults to 0 when the intent carries no ride id; both send listeners capture this
        // value.
        val idRide = intent.getIntExtra("idRide", 0)

        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        getSupportActionBar()?.setHomeButtonEnabled(true)

        // Must run before any insertMessage call, because it sets the presenter's recyclerView and
        // listAdapter.
        getChatMessages()

        val btnSend = findViewById<View>(R.id.btnSend) as Button
        btnSend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                sendChatMessage(idRide)
            }
        })

        val textChatMessage = findViewById<View>(R.id.textChatMessage) as EditText
        textChatMessage.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
                // If the event is a key-up event on the "enter" button
                if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_UP) {
                    // Perform action on key press
                    sendChatMessage(idRide)
                    // Returning true consumes only the key-up of Enter; the key-down and all other
                    // keys return false and reach the EditText normally.
                    return true
                }
                return false
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // One receiver object is registered under four actions; the single unregisterReceiver call
        // in onPause removes all four registrations.
        this.registerReceiver(chatReceiver, IntentFilter(Constants.LOCATION_RECEIVER))
        this.registerReceiver(chatReceiver, IntentFilter(Constants.NEW_CHAT_MESSAGE_RECEIVER))
        this.registerReceiver(chatReceiver, IntentFilter(Constants.PUSH_MESSAGE_RECEIVER))
        this.registerReceiver(chatReceiver, IntentFilter(Constants.CHAT_MESSAGE_RECEIVER))
    }

    override fun onPause() {
        if (this::chatReceiver.isInitialized) this.unregisterReceiver(this.chatReceiver)
        super.onPause()
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish, so the flag is cleared both for the home arrow and for any
        // other caller of finish.
        solicitationService.chatOpen = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // CHAT MESSAGE
    private fun getChatMessages() {
        mChatPresenter.getChatMessages(this)
    }

    private fun sendChatMessage(idRide: Int) {
        val textChatMessage = findViewById<EditText>(R.id.textChatMessage)
        val message = textChatMessage.text.toString()
        // Only an exactly empty string is rejected; text made only of spaces is still sent to the
        // server.
        if (message == "") {
            Toast.makeText(this, resources.getString(R.string.enter_message), Toast.LENGTH_SHORT).show()
            return
        }

        mChatPresenter.sendChatMessage(this, message, idRide)

    }

    /**
     * Public so code holding the activity, for example through getInstance, can append a message;
     * it depends on getChatMessages having run in onCreate.
     */
    fun insertMessage(message: ChatModel) {
        mChatPresenter.insertMessage(message, this)
    }

    private lateinit var chatReceiver: LocationReceiver
}
