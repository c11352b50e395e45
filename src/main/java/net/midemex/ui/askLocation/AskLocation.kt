/*
 * Gates entry on the fine-location permission. The button checks the permission through
 * Utils.isPermissionGranted with request code Constants.REQUEST_LOCATION, and
 * onRequestPermissionsResult handles the answer to that request. Once the permission is granted,
 * by either route, the user goes to the terms-of-use screen when dataManager.seeTermsOfUse is true
 * and to the main screen otherwise. Both routes record dataManager.requestedLocation = true and
 * finish this activity, so it leaves the back stack.
 */
package net.midemex.ui.askLocation

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.ui.main.MainActivity
import net.midemex.ui.termsOfUse.TermsOfUseActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

class AskLocation : AppCompatActivity() {

    private lateinit var dataManager: DataManager

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_location)

        // The application object is cast to MvpApp, so that must be the app's application class or
        // this line throws.
        dataManager = (application as MvpApp).dataManager

        val btnAskPermission = findViewById<Button>(R.id.btnAskPermission)

        btnAskPermission.setOnClickListener {
            if (Utils.isPermissionGranted(
                        this@AskLocation,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Constants.REQUEST_LOCATION
                    )
            ) {
                // Comparing with true sends false, and null if the property is nullable, to the
                // main screen.
                if (dataManager.seeTermsOfUse == true) {
                    openTermsOfUseActivity()
                } else {
                    openMainActivity()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Other request codes get only the superclass handling.
            Constants.REQUEST_LOCATION -> {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (dataManager.seeTermsOfUse == true) {
                        openTermsOfUseActivity()
                    } else {
                        openMainActivity()
                    }
                } else {
                    // On denial the activity stays open, so the user can press the button again.
                    Toast.makeText(
                        this,
                        resources.getString(R.string.permission_required),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return
            }
        }
    }

    private fun openMainActivity() {
        // The flag is set here and in openTermsOfUseActivity, so it is stored whichever screen
        // comes next.
        dataManager.requestedLocation = true
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun openTermsOfUseActivity() {
        dataManager.requestedLocation = true
        val intent = Intent(this, TermsOfUseActivity::class.java)
        startActivity(intent)
        finish()
    }
}
