/*
 * Shows a list of cancellation reasons and a free-text motive for one ride, then asks
 * CancelPresenter to cancel it. onCreate builds the presenter from the application's DataManager,
 * attaches itself as the view and starts loading the reasons. Tapping a row records its position,
 * and either the button or the Enter key submits. The presenter gets the ride id and that position
 * only after a reason has been picked, and closeRunning hands a result back to the caller.
 */
package net.midemex.ui.cancel

import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.util.Constants

class CancelActivity : AppCompatActivity(), CancelMvpView {
    private lateinit var mCancelPresenter: CancelPresenter<CancelMvpView>
    private lateinit var dataManager: DataManager
    /**
     * Position of the tapped row; -1 means no reason is picked yet, which cancelRide checks. The
     * presenter fills the adapter in the same order as its own list, so this position also serves
     * as an index into that list.
     */
    private var selectedId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel)

        dataManager = (application as MvpApp).dataManager
        mCancelPresenter = CancelPresenter(dataManager)
        mCancelPresenter.onAttach(this)

        // Ride id supplied by the caller; it is 0 when the extra is missing.
        val idRide = intent.getIntExtra("idRide", 0)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        /* Cancel the ride */
        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            cancelRide(idRide)
        }

        findViewById<ListView>(R.id.list_view).setOnItemClickListener { parent, view, position, id ->
            selectedId = position
        }

        /* Cancel the ride  (Listener to cancel when clicking ENTER KEY */
        findViewById<EditText>(R.id.textMotive).setOnKeyListener { v, keyCode, event ->
            //If the keyevent is a key-up event on the "enter" button
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                // Only the key-up event submits, so one Enter press sends one request instead of
                // one on key-down and another on key-up.
                cancelRide(idRide)
                true
            } else false
        }

        // Runs after setContentView because the presenter looks up list_view on this activity to
        // attach the adapter.
        getCancelOptions()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun getCancelOptions() {
        mCancelPresenter.getCancelOptions(this)
    }

    private fun cancelRide(idRide: Int) {

        // Example: if no row has been tapped, selectedId is still -1, so only a toast appears and
        // no request is sent.
        if (selectedId == -1) {
            Toast.makeText(this, resources.getString(R.string.select_reason), Toast.LENGTH_SHORT).show()
        } else {
            mCancelPresenter.cancelRide(this, idRide, selectedId)
        }

    }

    override fun closeRunning(msg: String, idRide: Int) {
        val intent = Intent()
        // The id goes back as a String extra, not the Int read in onCreate, so the receiver has to
        // read it with getStringExtra.
        intent.putExtra("idRide", idRide.toString())
        setResult(Constants.RESULT_IN_PROGRESS_CODE, intent)
        finish()
    }

}
