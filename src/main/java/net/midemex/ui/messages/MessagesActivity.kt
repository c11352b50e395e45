/*
 * Shows the messages list: onCreate inflates the recycler layout, builds a MessagesPresenter on
 * the app's DataManager, attaches this activity as its view and asks it to load messages; both
 * back and Up navigation hand RESULT_MESSAGES_CODE to the caller.
 */
package net.midemex.ui.messages

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.util.Constants

class MessagesActivity : AppCompatActivity(), MessagesMvpView {

  private lateinit var dataManager: DataManager
  private lateinit var mMessagesPresenter: MessagesPresenter<MessagesMvpView>

  // On Create Section
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Must precede getMessages, since the presenter looks up list_recyclerview in this layout.
    setContentView(R.layout.activity_recycleview)

    dataManager = (application as MvpApp).dataManager
    mMessagesPresenter = MessagesPresenter(dataManager)
    mMessagesPresenter.onAttach(this)

    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setHomeButtonEnabled(true)

    getMessages()
  }

  // Get Messages Section
  private fun getMessages() {
    mMessagesPresenter.getMessages(this)
  }

  // On Back Pressed Section
  override fun onBackPressed() {
    setResult(Constants.RESULT_MESSAGES_CODE, Intent())
    super.onBackPressed()
  }

  // On Options Item Selected Section
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        // setResult has to come before finish for the caller to receive the code.
        setResult(Constants.RESULT_MESSAGES_CODE, Intent())
        finish()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

}
