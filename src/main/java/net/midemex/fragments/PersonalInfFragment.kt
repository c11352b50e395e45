/*
 * onCreateView fills the form from userData and wires two buttons: one saves, one picks a photo.
 * Saving checks the name first, then sends the data map. If the server accepts it, the same
 * userData object is updated in place. A picked image travels from onActivityResult through
 * decoding and Base64 to the service. It appears on screen only after the server accepts it.
 * mActivity is taken again at each attach, so callbacks use the current activity.
 */
package net.midemex.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import net.midemex.R
import net.midemex.helpers.ProgressDialog
import net.midemex.model.PersonalDataModel
import net.midemex.service.UserService
import net.midemex.util.Constants
import net.midemex.util.Utils

/**
 * First tab of the profile: name and mobile number, saved through UserService.savePerfilData.
 * The login (e-mail) is shown only. A save returns result 25 to the map screen, which then
 * refreshes its menu with the new name. The photo is picked from the device's images and sent
 * through UserService.changeImageProfile.
 */
class PersonalInfFragment(
    private var mActivity: Activity,
    private val userData: PersonalDataModel,
    private val userService: UserService
) : Fragment() {

    /**
     * Set in onCreateView. The photo callback writes to it, so a view must have been created
     * before a photo result arrives.
     */
    private lateinit var imgPhoto: ImageView

    // A retained fragment meets a new activity after a configuration change.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = requireActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with the userData and userService given to its constructor, across
        // configuration changes.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_personal_inf, container, false)
        val edtName = view.findViewById<EditText>(R.id.edtName)
        val edtPhone = view.findViewById<EditText>(R.id.edtPhone)

        edtName.setText(userData.dsNome)
        edtPhone.setText(userData.nrCelular)
        view.findViewById<TextView>(R.id.textLogin).text = userData.dsLogin
        imgPhoto = view.findViewById(R.id.imgProfilePhoto)
        view.findViewById<Button>(R.id.btnChangePhoto).setOnClickListener {
            // The picker is started from the fragment, so its answer comes to this fragment's
            // onActivityResult under REQUEST_PHOTO.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PHOTO)
        }

        view.findViewById<Button>(R.id.btnSavePersonal).setOnClickListener {
            val name = edtName.text.toString().trim()
            // Only the name is required. It is trimmed first, so a name of spaces counts as empty.
            // The phone is trimmed but may be left empty.
            if (name == "") {
                edtName.error = resources.getString(R.string.field_required)
                edtName.requestFocus()
                return@setOnClickListener
            }
            save(name, edtPhone.text.toString().trim())
        }
        return view
    }

    private fun save(name: String, phone: String) {
        val dialog = ProgressDialog.progressDialog(mActivity)
        dialog.show()
        // The country is not edited here; the one on file goes back unchanged.
        val data = mapOf<String, Any>(
            "country" to userData.cdPaisIdioma,
            "phonenumber" to phone,
            "name" to name
        )
        userService.savePerfilData(mActivity, data) {
            // The dialog is dismissed only while the activity is still alive. The service's
            // message is shown whether the save succeeded or failed.
            if (!mActivity.isFinishing) dialog.dismiss()
            Toast.makeText(mActivity, it.message, Toast.LENGTH_SHORT).show()
            if (it.success) {
                // userData is changed only after a success, so it always matches what the server
                // accepted. On failure it keeps the old values.
                userData.dsNome = name
                userData.nrCelular = phone
                // The result is set without finishing the activity. The map screen receives it
                // when the profile screen closes.
                mActivity.setResult(Constants.RESULT_PERFIL_CODE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != REQUEST_PHOTO || resultCode != Activity.RESULT_OK || uri == null) return
        // Nothing is sent if the stream cannot be opened or the data does not decode to a bitmap.
        // The use block closes the stream in every case.
        val photo = mActivity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        val dialog = ProgressDialog.progressDialog(mActivity)
        dialog.show()
        userService.changeImageProfile(mActivity, Utils.bitmapToBase64(photo)) {
            if (!mActivity.isFinishing) dialog.dismiss()
            Toast.makeText(mActivity, it.message, Toast.LENGTH_SHORT).show()
            // The on-screen photo changes only after the server accepts the upload. A failure
            // leaves the previous image.
            if (it.success) imgPhoto.setImageBitmap(photo)
        }
    }

    companion object {
        private const val REQUEST_PHOTO = 30
    }
}
