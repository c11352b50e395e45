package net.midemex.ui.updateScreen

import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import net.midemex.R
import net.midemex.util.Utils

/**
 * Shown by the map screen when the installed version is below the minimum the configuration asks
 * for. The only way on is the store page; going back leaves the app, so the old version is not
 * used.
 */
class UpdateScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_screen)

        findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            Utils.openGooglePlayUrl(this)
        }
    }

    override fun onBackPressed() {
        finishAffinity()
    }
}
