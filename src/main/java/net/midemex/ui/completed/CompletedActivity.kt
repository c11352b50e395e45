/*
 * Shows a list of rides filtered by a date range and a status, and lets the user change both
 * filters. onCreate builds the spinner labels and attaches a presenter built from the
 * application's data manager. It then sets the first day of the current month as the start date,
 * loads once, and only then wires the spinners. Every filter change writes initialDate, finalDate
 * or status into the presenter and then calls getCompletedRides, which shows the range on the
 * filter button and asks the presenter to fetch. closeRunning sends an idRide back to the calling
 * screen as its result.
 */
package net.midemex.ui.completed

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_completed.*
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.util.Constants
import net.midemex.util.Utils

class CompletedActivity : AppCompatActivity(), CompletedMvpView {

    /**
     * Set to true after the first date spinner callback, so only that first callback skips
     * filtering; later callbacks always refilter.
     */
    var loaded: Boolean = false

    private lateinit var mCompletedPresenter: CompletedPresenter<CompletedMvpView>

    /**
     * The order of these labels must match the indexes handled in the date listener (0 to 5);
     * reordering them changes which range each label applies.
     */
    private lateinit var dates: Array<String>
    /**
     * The order must match the status listener's cases: 0 clears the filter, 1 and 2 set a status
     * code.
     */
    private lateinit var status: Array<String>
    private lateinit var dataManager: DataManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_completed)

        dates = arrayOf(resources.getString(R.string.yesterday),
                resources.getString(R.string.last_7_days),
                resources.getString(R.string.last_30_days),
                resources.getString(R.string.this_month),
                resources.getString(R.string.last_month),
                resources.getString(R.string.date_interval))

        status = arrayOf(resources.getString(R.string.select),
                resources.getString(R.string.completed),
                resources.getString(R.string.cancels))

        // setPadding takes pixel values, so the 28 is not scaled by screen density.
        list_recyclerview.setPadding(28, 28, 28, 28)
        dataManager = (application as MvpApp).dataManager
        mCompletedPresenter = CompletedPresenter(dataManager)
        // The presenter is attached before the first getCompletedRides call below, so it has a
        // view to report to when the load starts.
        mCompletedPresenter.onAttach(this)

        // The 01 in the pattern is literal text, so with an offset of 0 this gives the first day
        // of the current month.
        mCompletedPresenter.initialDate = Utils.getDates(0, "01/MM/yyyy")

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        getCompletedRides()

        setSpinners()

        // The button shows the current range and opens the date spinner's list when tapped.
        btnFilters.setOnClickListener { dateSpinner.performClick() }
    }

    private fun setSpinners() {

        val dateAdapter = ArrayAdapter(this@CompletedActivity, android.R.layout.simple_spinner_item, dates)
        val statusAdapter = ArrayAdapter(this@CompletedActivity, android.R.layout.simple_spinner_item, status)
        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        dateSpinner.adapter = dateAdapter
        statusSpinner.adapter = statusAdapter

        dateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, idx: Int, id: Long) {
                // the first selection comes from the initial layout and is skipped
                if (loaded) {
                    when (idx) {
                        0 -> {
                            // yesterday
                            mCompletedPresenter.initialDate = Utils.getDates(-1, "dd/MM/yyyy")
                            mCompletedPresenter.finalDate = Utils.getDates(-1, "dd/MM/yyyy")
                        }
                        1 -> {
                            // last 7 days
                            mCompletedPresenter.initialDate = Utils.getDates(-7, "dd/MM/yyyy")
                            mCompletedPresenter.finalDate = Utils.getDates(0, "dd/MM/yyyy")
                        }
                        2 -> {
                            // last 30 days
                            mCompletedPresenter.initialDate = Utils.getDates(-30, "dd/MM/yyyy")
                            mCompletedPresenter.finalDate = Utils.getDates(0, "dd/MM/yyyy")
                        }
                        3 -> {
                            // this month
                            mCompletedPresenter.initialDate = Utils.getDates(0, "01/MM/yyyy")
                            mCompletedPresenter.finalDate = Utils.getDates(0, "dd/MM/yyyy")
                        }
                        4 -> {
                            // last month
                            // Going back as many days as today's day of the month lands on the last
                            // day of the previous month; the 01 is fixed text.
                            val back = -Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                            // If today is 15/03, going back 15 days reaches the last day of
                            // February. In a non-leap year the range is then 01/02/yyyy to
                            // 28/02/yyyy. In January the year part comes from that shifted date,
                            // so it is the previous year.
                            mCompletedPresenter.initialDate = Utils.getDates(back, "01/MM/yyyy")
                            mCompletedPresenter.finalDate = Utils.getDates(back, "dd/MM/yyyy")
                        }
                        5 -> {
                            // date_interval
                            openDialogDates()
                        }
                    }
                    getCompletedRides()
                }
                loaded = true
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        statusSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, idx: Int, id: Long) {
                // This listener has no loaded guard, so any selection it reports, including one
                // from the initial setup, fetches again.
                when (idx) {
                    0 -> {
                        // no status filter
                        mCompletedPresenter.status = ""
                    }
                    1 -> {
                        // only completed
                        mCompletedPresenter.status = "5"
                    }
                    2 -> {
                        // cancels
                        mCompletedPresenter.status = "0"
                    }
                }
                getCompletedRides()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The home arrow closes the screen without setting a result.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openDialogDates() {
        // Each text field opens a date picker, which fills it with text in dd/MM/yyyy form.
        val view = layoutInflater.inflate(R.layout.form_select_interval, null)
        val txtInitial = view.findViewById(R.id.txtInitial) as EditText
        val txtFinal = view.findViewById(R.id.txtFinal) as EditText

        txtInitial.setOnClickListener { clickDataPicker(txtInitial) }
        txtFinal.setOnClickListener { clickDataPicker(txtFinal) }

        // The final empty lambda is the second callback passed to Utils.showViewDialog and does
        // nothing.
        Utils.showViewDialog(this,
                resources.getString(R.string.select),
                resources.getString(R.string.select_date), null,
                view, resources.getString(R.string.filter),
                resources.getString(R.string.cancel), {
            // Both fields must be filled, or a toast is shown and the presenter's dates stay
            // unchanged. The order of the two dates is not checked.
            if (txtInitial.text.toString() != "" && txtFinal.text.toString() != "") {
                mCompletedPresenter.initialDate = txtInitial.text.toString()
                mCompletedPresenter.finalDate = txtFinal.text.toString()
                getCompletedRides()
            } else {
                Toast.makeText(this, resources.getString(R.string.all_required), Toast.LENGTH_SHORT).show()
            }
        }) {}
    }

    /**
     * Seeds a DatePickerDialog with today's date and writes the picked date into the given field
     * as dd/MM/yyyy.
     */
    fun clickDataPicker(textView: EditText) {
        val mcurrentTime = Calendar.getInstance()

        val year = mcurrentTime.get(Calendar.YEAR).toString()
        var day = mcurrentTime.get(Calendar.DAY_OF_MONTH).toString()
        // Calendar.MONTH is zero-based, like the month DatePickerDialog expects, so it is passed
        // through as is.
        var month = mcurrentTime.get(Calendar.MONTH).toString()

        // Inside this lambda, year is the picker's parameter and shadows the outer year, so the
        // text uses the picked year.
        val onDateSetListener = DatePickerDialog.OnDateSetListener { datePicker, year, monthOfYear, dayOfMonth ->
            val dataAttr = SimpleDateFormat("dd/MM/yyyy")
            day = if (dayOfMonth < 10) "0$dayOfMonth" else dayOfMonth.toString()
            // The picker's month is zero-based. For example, monthOfYear 2 and dayOfMonth 7 become
            // "03" and "07", giving 07/03/yyyy.
            month = if (monthOfYear + 1 < 10) "0" + (monthOfYear + 1) else (monthOfYear + 1).toString()
            // The outer day and month are reassigned here, but the dialog has already been built
            // from them, so this only affects the text.
            textView.setText("$day/$month/$year")
        }
        val dateDialog = DatePickerDialog(this@CompletedActivity, onDateSetListener, year.toInt(), month.toInt(), day.toInt())
        dateDialog.show()

    }

    private fun getCompletedRides() {

        // Builds the button label as initial date, the localized "until" word, then final date.
        val dates = mCompletedPresenter.initialDate + " " + resources.getString(R.string.ultil_to) + " " + mCompletedPresenter.finalDate
        btnFilters.text = dates

        // The presenter receives this activity; the fetch and its results are handled there.
        mCompletedPresenter.getCompletedRides(this@CompletedActivity)
    }

    override fun closeRunning(msg: String, idRide: Int) {
        val intent = Intent()
        // The ride id is sent as a String extra under "idRide" with RESULT_IN_PROGRESS_CODE;
        // finish then returns control to the calling screen.
        intent.putExtra("idRide", idRide.toString())
        setResult(Constants.RESULT_IN_PROGRESS_CODE, intent)

        finish()
    }
}
