/*
 * Runs a paged survey whose pages come from the survey service, building each page's inputs at
 * runtime and sending the chosen answers before returning a result to the caller. checkArray
 * renders the page at currentPage, records each input or notification item with its view in
 * arrayFields, and sets invalid-survey items aside. The OK button advances or confirms according
 * to the tag it was given, and Cancel steps back or closes. checkSelectedFields gates each step
 * and can divert to an invalid-survey page built by checkInvalidArray. On confirm, setSurvey
 * collects answers from every recorded page and submits them, and completeSurvey finishes with the
 * service's registration value.
 */
package net.midemex.ui.survey

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.model.ReturnModel
import net.midemex.model.SurveyModel
import net.midemex.service.SurveyService
import net.midemex.service.SurveyType
import net.midemex.util.Constants
import net.midemex.util.Utils

class SurveyActivity : AppCompatActivity() {

    lateinit var btnOk: Button
    lateinit var btnCancel: Button
    /**
     * One list per page index, holding the items shown on that page with their views attached;
     * slots stay after leaving a page, so setSurvey can read answers from earlier steps.
     */
    private val arrayFields = ArrayList<ArrayList<SurveyModel>>()
    lateinit var surveyService: SurveyService
    private var currentPage: Int = 0
    /**
     * Set when the page has at least one single-choice item, so the shared radioGroup is attached
     * to the layout after the page loop.
     */
    private var hasRadio: Boolean = false
    lateinit var radioGroup: RadioGroup
    /**
     * Invalid-survey items of the current page; one is triggered when the field whose
     * CdEnqueteItem equals its CdPai is answered.
     */
    private var invalidSurvey = ArrayList<SurveyModel>()
    /**
     * Set once a page renders with no recorded items; from then on Cancel closes the activity
     * instead of stepping back.
     */
    private var noArray = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey)

        btnCancel = findViewById<Button>(br.com.taxidigitaltdpt.R.id.btnCancel)
        btnOk = findViewById<Button>(R.id.btnOk)

        btnOk.setOnClickListener {
            // The tag holds the action id stored by setOkButton; it is null until a page sets it,
            // and then neither branch runs.
            val action = btnOk.tag

            if (action == SurveyType.FOLLOW.id) {
                setNextStep()
            } else if (action == SurveyType.CONFIRM.id) {
                setConfirm()
            }
        }

        btnCancel.setOnClickListener {
            if (noArray) {
                finish()
            } else {
                // Steps back one page and rebuilds it from the service data with new views, so
                // earlier selections on that page are not restored.
                currentPage -= 1
                checkArray()
            }
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Must be set before checkArray, which reads the page list from it.
        surveyService = (application as MvpApp).surveyService

        checkArray()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up navigation closes without setting a result.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setConfirm() {
        val answered = checkSelectedFields()
        // Compared with true and false explicitly because null means checkSelectedFields has
        // already switched to the invalid-survey page, so nothing more is done.
        if (answered == true) {
            setSurvey()
        } else if (answered == false) {
            Toast.makeText(this, "Resposta inválida", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setNextStep() {
        var answered = checkSelectedFields()

        if (answered == true) {
            // Moves to the next page only when at least one field on this page has a value.
            currentPage += 1
            checkArray()
        } else if (answered == false) {
            Toast.makeText(this, "Resposta inválida", Toast.LENGTH_SHORT).show()
        }
    }

    // Returns null when an answer leads to the invalid-survey page
    private fun checkSelectedFields(): Boolean? {
        // Becomes true as soon as any one field counts as answered, so a page with at least one
        // notification always passes.
        var fieldsHasValues = false
        val pageFields = arrayFields[currentPage]

        for (i in pageFields) {
            var hasValue = false
            var actualField = i.view

            // Each type needs its matching view: a checked CheckBox, a checked RadioButton, or
            // non-blank text (an EditText is a TextView). Notifications always count.
            if (i.CdTipoEnqueteAcao == SurveyType.MULTCHOICE.id && actualField is CheckBox && actualField.isChecked) {
                hasValue = true
            } else if (i.CdTipoEnqueteAcao == SurveyType.SINGLECHOICE.id && actualField is RadioButton && actualField.isChecked) {
                hasValue = true
            } else if (i.CdTipoEnqueteAcao == SurveyType.TEXTBOX.id && actualField is TextView && actualField.text.toString() != "") {
                hasValue = true
            } else if (i.CdTipoEnqueteAcao == SurveyType.NOTIFICATION.id) {
                hasValue = true
            }

            // Answering a field that is the parent of an invalid-survey item ends the check at
            // once: the invalid page is shown and null is returned before later fields are
            // examined.
            for (j in invalidSurvey) {
                if (j.CdPai == i.CdEnqueteItem && hasValue) {
                    checkInvalidArray()
                    return null
                }
            }

            if (hasValue) {
                fieldsHasValues = true
            }
        }
        return fieldsHasValues
    }

    private fun checkInvalidArray() {
        // Replaces the page contents with the invalid-survey message; both buttons stay hidden
        // unless a button item shows Cancel.
        findViewById<LinearLayout>(R.id.surveyLayout).removeAllViews()
        btnCancel.setVisibility(View.INVISIBLE)
        btnOk.setVisibility(View.INVISIBLE)
        // The message gets its own slot after the current page, so Cancel's step back of one
        // returns to the page being answered. For example, from page 1 the message sits at slot 2,
        // and Cancel rebuilds page 1.
        currentPage += 1

        // arrayFields.size is never below currentPage here, so the slot is either appended (size
        // equals index) or replaced.
        if (arrayFields.size == currentPage)
            arrayFields.add(ArrayList<SurveyModel>())
        else
            arrayFields[currentPage] = ArrayList<SurveyModel>()

        // createTextView also records each notification in the new slot.
        for (i in invalidSurvey) {
            if (i.CdTipoEnqueteAcao == SurveyType.NOTIFICATIONINVALIDSURVEY.id) {
                createTextView(i)
            } else if (i.CdTipoEnqueteAcao == SurveyType.BUTTONINVALIDSURVEY.id) {
                setCancelButton(i)
            }
        }
    }

    private fun checkArray() {
        // A fresh group for each page collects this page's radio buttons and is added to the
        // layout only after the loop.
        radioGroup = RadioGroup(this)
        btnCancel.setVisibility(View.INVISIBLE)
        btnOk.setVisibility(View.INVISIBLE)

        // When currentPage is past the last page, only the button hiding above takes effect.
        if (currentPage < surveyService.arraySurvey.size) {
            // Cleared per page, so only this page's invalid-survey items can trigger the
            // diversion.
            invalidSurvey = ArrayList<SurveyModel>()

            // Same slot rule as in checkInvalidArray: the first page appends at size 0, index 0,
            // and going back from page 2 to 1 with size 3 replaces slot 1.
            if (arrayFields.size == currentPage)
                arrayFields.add(ArrayList<SurveyModel>())
            else
                arrayFields[currentPage] = ArrayList<SurveyModel>()
            (findViewById<View>(R.id.surveyLayout) as LinearLayout).removeAllViews()
            hasRadio = false

            for (i in surveyService.arraySurvey[currentPage]) {
                if (i.CdTipoEnqueteAcao == SurveyType.TEXTBOX.id) {
                    createEditText(i)
                } else if (i.CdTipoEnqueteAcao == SurveyType.NOTIFICATION.id) {
                    createTextView(i)
                } else if (i.CdTipoEnqueteAcao == SurveyType.SINGLECHOICE.id) {
                    createRadioButton(i)
                    hasRadio = true
                } else if (i.CdTipoEnqueteAcao == SurveyType.MULTCHOICE.id) {
                    createCheckBox(i)
                } else if (i.CdTipoEnqueteAcao == SurveyType.FOLLOW.id || i.CdTipoEnqueteAcao == SurveyType.CONFIRM.id) {
                    setOkButton(i)
                } else if (i.CdTipoEnqueteAcao == SurveyType.BACK.id) {
                    setCancelButton(i)
                } else if (i.CdTipoEnqueteAcao == SurveyType.NOTIFICATIONINVALIDSURVEY.id || i.CdTipoEnqueteAcao == SurveyType.BUTTONINVALIDSURVEY.id) {
                    // Held aside and not drawn; they are shown only if checkSelectedFields finds
                    // an answered parent field.
                    invalidSurvey.add(i)
                }
            }

            // Radio buttons appear at the end of the layout, below the page's other views,
            // whatever their order in the data.
            if (hasRadio) {
                findViewById<LinearLayout>(R.id.surveyLayout).addView(radioGroup)
            }

            // A page that recorded no items (only buttons or invalid-survey entries) goes straight
            // to the invalid-survey page and sets noArray.
            if (arrayFields[currentPage].size == 0) {
                noArray = true
                checkInvalidArray()
            }
        }
    }

    private fun createEditText(item: SurveyModel) {

        val edt = EditText(this)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        val textInput = TextInputLayout(this)
        textInput.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        textInput.addView(edt, params)
        // The item's text becomes the floating hint of the TextInputLayout.
        textInput.hint = item.DsNotificacao
        // The view is stored on the item so checkSelectedFields and setSurvey can read the user's
        // input from it.
        item.view = edt

        arrayFields[currentPage].add(item)

        (findViewById<View>(R.id.surveyLayout) as LinearLayout).addView(textInput)
    }

    private fun createTextView(item: SurveyModel) {

        val tv = TextView(this)
        tv.textSize = 18f
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD)
        tv.setLayoutParams(getMarginParam(20))
        Utils.textViewHtml(tv, item.DsNotificacao)
        item.view = tv

        arrayFields[currentPage].add(item)

        (findViewById<View>(R.id.surveyLayout) as LinearLayout).addView(tv)
    }

    private fun createRadioButton(item: SurveyModel) {

        val btn = RadioButton(this)
        btn.setText(item.DsNotificacao)
        btn.setChecked(false)
        // The item code becomes the view id, which RadioGroup uses to keep one button checked; two
        // items with the same code would share an id.
        btn.setId(item.CdEnqueteItem)
        val params = RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT)
        params.bottomMargin = 20
        btn.setLayoutParams(params)

        item.view = btn

        arrayFields[currentPage].add(item)

        // Added to the shared group, not to the layout; checkArray attaches the group after the
        // loop.
        radioGroup.addView(btn)
    }

    private fun createCheckBox(item: SurveyModel) {

        val cb = CheckBox(this)
        cb.setText(item.DsNotificacao)
        cb.setChecked(false)
        cb.setLayoutParams(getMarginParam(20))

        item.view = cb

        arrayFields[currentPage].add(item)

        (findViewById<View>(R.id.surveyLayout) as LinearLayout).addView(cb)
    }

    private fun setOkButton(item: SurveyModel) {
        btnOk.setText(item.DsNotificacao)
        btnOk.setVisibility(View.VISIBLE)
        // The click listener compares this tag with the FOLLOW and CONFIRM ids.
        btnOk.setTag(item.CdTipoEnqueteAcao)
    }

    private fun setCancelButton(item: SurveyModel) {
        btnCancel.setText(item.DsNotificacao)
        // Cancel keeps its listener from onCreate; only its label and visibility change here.
        btnCancel.setVisibility(View.VISIBLE)
    }

    private fun getMarginParam(margin: Int): LinearLayout.LayoutParams {
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.bottomMargin = margin
        return params
    }

    private fun setSurvey() {
        val answers = ArrayList<SurveyModel>()

        // Walks every recorded page slot, not just the current one, so answers from earlier pages
        // are sent as well.
        for (i in arrayFields) {
            for (j in i) {
                var actualField = j.view

                if (j.CdTipoEnqueteAcao == SurveyType.MULTCHOICE.id && actualField is CheckBox && actualField.isChecked) {
                    // Chosen options are sent with response "1" and text boxes send their text;
                    // unanswered items and notifications are left out.
                    j.response = "1"
                    answers.add(j)
                } else if (j.CdTipoEnqueteAcao == SurveyType.SINGLECHOICE.id && actualField is RadioButton && actualField.isChecked) {
                    j.response = "1"
                    answers.add(j)
                } else if (j.CdTipoEnqueteAcao == SurveyType.TEXTBOX.id && actualField is TextView && actualField.text.toString() != "") {
                    j.response = actualField.text.toString()
                    answers.add(j)
                }
            }
        }

        // The callback receives the service's ReturnModel; on failure its message is shown and the
        // user stays on the page.
        surveyService.setSurvey(answers) { returned: ReturnModel ->
            if (returned.success) {
                completeSurvey()
            } else {
                Toast.makeText(this, returned.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun completeSurvey() {
        val resultIntent = Intent()
        // The caller gets the service's UiEnqueteRegistro under the key uiSurvey, with the result
        // code from Constants.
        resultIntent.putExtra("uiSurvey", surveyService.UiEnqueteRegistro)
        setResult(Constants.RESULT_SURVEY_RESULTS_CODE, resultIntent)
        finish()
    }

}
