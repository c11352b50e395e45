/*
 * A single button drives the form. First it checks the three fields in screen order and marks the
 * first empty one. Then it sends the three passwords together with type. The service's message is
 * shown whatever the outcome. Only a success clears the fields. mActivity is refreshed at each
 * attach, so the dialog and toast use the current activity.
 */
package net.midemex.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment

import net.midemex.R
import net.midemex.helpers.ProgressDialog
import net.midemex.model.PersonalDataModel
import net.midemex.service.UserService

/**
 * Password tabs of the profile: type "portal" changes the app (portal) password, "aut" the
 * authorization password. The service checks the current password and that both new ones match.
 */
class PersonalPassFragment(
    private var mActivity: Activity,
    private val userData: PersonalDataModel,
    private val userService: UserService,
    private val type: String
) : Fragment() {

    // A retained fragment meets a new activity after a configuration change.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = requireActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance and its constructor arguments (userData, userService, type) across
        // configuration changes.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_personal_pass, container, false)
        val edtPassword = view.findViewById<EditText>(R.id.edtPassword)
        val edtNewPassword = view.findViewById<EditText>(R.id.edtNewPassword)
        val edtRepeatPassword = view.findViewById<EditText>(R.id.edtRepeatPassword)
        // The order here sets which empty field gets the error and the focus: the current password
        // first, then the new one, then the repeat.
        val fields = listOf(edtPassword, edtNewPassword, edtRepeatPassword)

        view.findViewById<Button>(R.id.btnChangePassword).setOnClickListener {
            // The text is compared untrimmed, so a password made only of spaces passes this check
            // and is left for the service to judge.
            val empty = fields.firstOrNull { it.text.toString() == "" }
            if (empty != null) {
                empty.error = resources.getString(R.string.field_required)
                empty.requestFocus()
                return@setOnClickListener
            }
            val data = mapOf<String, Any>(
                "password" to edtPassword.text.toString(),
                "newPassword" to edtNewPassword.text.toString(),
                "repeatPassword" to edtRepeatPassword.text.toString(),
                "type" to type
            )
            val dialog = ProgressDialog.progressDialog(mActivity)
            dialog.show()
            userService.changePassword(mActivity, data) {
                // The dialog is dismissed only if the activity is still alive when the service
                // answers.
                if (!mActivity.isFinishing) dialog.dismiss()
                // On failure the typed values stay, so the user can correct them and try again.
                Toast.makeText(mActivity, it.message, Toast.LENGTH_SHORT).show()
                // The typed passwords are not kept once they have been changed.
                if (it.success) fields.forEach { field -> field.setText("") }
            }
        }
        return view
    }
}
