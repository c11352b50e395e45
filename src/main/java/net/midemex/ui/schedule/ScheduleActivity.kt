/*
 * Lets the user either request a ride now or schedule it for a later date and time, with the
 * current time as the earliest choice. The picker listener keeps selectedDate and the labels and
 * buttons in step with the chosen time. Confirming writes the choice to the app-wide attendance
 * service, returns a "schedule" flag to the caller and closes the screen. selectedDate is shared
 * between the listener and setSchedule, so setSchedule acts on the last date the listener stored.
 */
package net.midemex.ui.schedule

import android.os.Bundle
import android.content.Intent
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_schedule.*

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.util.Constants

class ScheduleActivity: AppCompatActivity(), ScheduleMvpView {

    private lateinit var dataManager: DataManager

    private lateinit var mSchedulePresenter: SchedulePresenter<ScheduleMvpView>

    /**
     * Captured once when the activity is created, so "now" stays fixed while the screen is open;
     * it is both the picker minimum and the reset target.
     */
    private val currentDate = Date()

    /**
     * Overwritten on every picker change and read by setSchedule to choose between an immediate
     * and a scheduled request.
     */
    private var selectedDate : Date = Date()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)

        dataManager = (application as MvpApp).dataManager
        mSchedulePresenter = SchedulePresenter(dataManager)

        mSchedulePresenter.onAttach(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        datePicker.setStepMinutes(1)
        datePicker.minDate = currentDate
        // A time at or before the minimum is treated as "request now". For example, with a minimum
        // of 10:00, picking 10:00 hides the label and the reset button, while picking 10:01 shows
        // the formatted date and the schedule text.
        datePicker.addOnDateChangedListener { displayed, date ->
            when (date <= datePicker.minDate) {
                true -> {
                    textDate.visibility = View.INVISIBLE
                    btnRestart.visibility = View.INVISIBLE
                    btnSchedule.text = resources.getString(R.string.request_now)
                }
                else -> {
                    textDate.visibility = View.VISIBLE
                    btnRestart.visibility = View.VISIBLE
                    btnSchedule.text = resources.getString(R.string.schedule)
                    val of = resources.getString(R.string.of)
                    // The localized "of" text sits inside quotes, so the formatter prints it as
                    // literal text between the day and the month.
                    val sdf = SimpleDateFormat("EEEE',' dd '$of' MMM HH:mm a")
                    textDate.text = resources.getString(R.string.schedule_for) + " " +
                            sdf.format(date)
                }
            }
            // Stored in both branches, so setSchedule always sees the most recent pick.
            selectedDate = date
        }

        btnRestart.setOnClickListener{
            // Puts the picker and the UI back to the same state as the at-or-before branch of the
            // listener.
            datePicker.setDefaultDate(currentDate)
            textDate.visibility = View.INVISIBLE
            btnRestart.visibility = View.INVISIBLE
            btnSchedule.text = resources.getString(R.string.request_now)
        }

        btnSchedule.setOnClickListener { setSchedule() }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Closes the screen without setting a result, so the caller gets no schedule flag.
            android.R.id.home-> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The attendance service is app-wide, so the scheduled date reaches other screens through it;
     * only the boolean is sent back in the intent.
     */
    private fun setSchedule(){

        val attendanceService  = (application as MvpApp).attendanceService

        //SE A DATA SELECIONADA > Ã  DATA ATUAL
        if(selectedDate > datePicker.minDate) {
            attendanceService.isSchedule = true
            attendanceService.scheduledDate = selectedDate
        }else{
            // scheduledDate is left at whatever value it already had.
            attendanceService.isSchedule = false
        }

        val returnIntent =  Intent()
        returnIntent.putExtra("schedule", attendanceService.isSchedule)

        // Uses a custom result code rather than RESULT_OK, so the caller has to check for this
        // code.
        setResult(Constants.RESULT_SCHEDULE_CODE, returnIntent)

        finish()
    }
}
