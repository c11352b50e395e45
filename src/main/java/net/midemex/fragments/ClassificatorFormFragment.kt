package net.midemex.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.midemex.R
import net.midemex.model.FormAuthorization
import net.midemex.service.ClassificatorsFormService
import net.midemex.ui.classificators.ClassificatorsActivity
import net.midemex.ui.searchAut.SearchAutActivity
import net.midemex.util.Constants

/**
 * One authorization form (one tab of ClassificatorsActivity): a row per classificator field. A row
 * opens SearchAutActivity to pick the field's value; the pick is written into the service's
 * arrayFormAut, which the activity checks for required fields and the ride request reads.
 */
class ClassificatorFormFragment : Fragment() {

    private lateinit var formService: ClassificatorsFormService
    private lateinit var mActivity: ClassificatorsActivity
    private var formIndex = 0
    private var fields = ArrayList<FormAuthorization>()
    private var fieldsLayout: LinearLayout? = null

    companion object {
        private const val REQUEST_SEARCH_AUT = 20

        /**
         * Called right after getForms answered: the fields it left in formAut become this form,
         * appended to arrayFormAut, so formIndex (the tab's position) indexes them there.
         */
        fun newInstance(service: ClassificatorsFormService, formIndex: Int, activity: ClassificatorsActivity): ClassificatorFormFragment {
            val fragment = ClassificatorFormFragment()
            fragment.formService = service
            fragment.formIndex = formIndex
            fragment.mActivity = activity
            fragment.fields = service.getFormAut()
            service.getArrayFormAut().add(fragment.fields)
            return fragment
        }
    }

    // A retained fragment meets a new activity after a configuration change.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = requireActivity() as ClassificatorsActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_classificator_form, container, false)
        fieldsLayout = view.findViewById(R.id.layoutFormFields)
        showFields()
        return view
    }

    private fun showFields() {
        val layout = fieldsLayout ?: return
        layout.removeAllViews()
        fields.forEachIndexed { index, field ->
            val row = layoutInflater.inflate(R.layout.form_classificator_field, layout, false)
            // Required fields are marked as on the web forms.
            row.findViewById<TextView>(R.id.textFieldName).text =
                if (field.stObrigatorioCorrida == 1) "${field.dsCampo} *" else field.dsCampo
            val value = field.dsPessoaCampoLista
            val textValue = row.findViewById<TextView>(R.id.textFieldValue)
            textValue.text = if (value == "" || value == "null") resources.getString(R.string.select) else value
            row.setOnClickListener { openSearch(index) }
            layout.addView(row)
        }
    }

    private fun openSearch(index: Int) {
        val intent = Intent(mActivity, SearchAutActivity::class.java)
        intent.putExtra("currentPage", formIndex)
        intent.putExtra("index", index)
        // Started from the fragment so the pick comes back here, not to the activity.
        startActivityForResult(intent, REQUEST_SEARCH_AUT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_SEARCH_AUT || resultCode != Constants.RESULT_SEARCH_CODE || data == null) return
        val index = data.getIntExtra("index", -1)
        if (index < 0 || index >= fields.size) return

        val field = fields[index]
        formService.setArrayFormFieldValue(formIndex, index, data.getStringExtra("dsPessoaCampoLista") ?: "")
        field.cdPessoaCampoLista = data.getIntExtra("cdPessoaCampoLista", 0)
        field.stSaldo = data.getIntExtra("stSaldo", 0)
        field.vlSaldo = data.getStringExtra("vlSaldo") ?: ""

        // A dependent field was chosen among the options of the old value, so it is cleared.
        val child = field.campoFilho
        if (child in 1 until fields.size && fields[child].cdTipoCampoPai == index + 1) {
            formService.setArrayFormFieldValue(formIndex, child, "")
            fields[child].cdPessoaCampoLista = 0
        }
        showFields()
    }
}
