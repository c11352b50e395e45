package net.midemex.ui.main

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.helpers.MapHelper
import net.midemex.helpers.MenuHelper
import net.midemex.model.SolicitationModel
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.service.SolicitationService
import net.midemex.ui.authorization.AuthorizationActivity
import net.midemex.ui.completed.CompletedActivity
import net.midemex.ui.creditCard.CreditCardActivity
import net.midemex.ui.favorites.FavoritesActivity
import net.midemex.ui.messages.MessagesActivity
import net.midemex.ui.network.NetworkActivity
import net.midemex.ui.rating.RatingActivity
import net.midemex.ui.running.RunningActivity
import net.midemex.ui.scheduled.ScheduledActivity
import net.midemex.ui.shareSchedule.ShareScheduleActivity
import net.midemex.ui.waitingAttest.WaitingAttestActivity
import net.midemex.ui.waitingAuthorization.WaitingAuthorization
import net.midemex.ui.waitingFinalization.WaitingFinalizationActivity
import net.midemex.util.Utils

/**
 * Main screen: handles results returned from other screens and the rating, payment,
 * estimate and request-button display.
 */
class MainActivity : AppCompatActivity(), OnMapReadyCallback,
    MainMvpView, NavigationView.OnNavigationItemSelectedListener, ConnectivityReceiver.ConnectivityReceiverListener {
    private var currentStep: String? = null
    
    private lateinit var solicitationService: SolicitationService
    private lateinit var objectSolicitation: SolicitationModel
    private var verifyFixedPrice = false
    private var verifyClassificator = false
    private var verifyDuplicity = false

    private var uiSurvey: String? = null
    lateinit var mMainPresenter: MainPresenter<MainMvpView>
    internal lateinit var attendanceService: AttendanceService
    internal lateinit var configService: ConfigService
    lateinit var menuHelper: MenuHelper
    lateinit var mapHelper: MapHelper

    fun openRating(verify: Boolean) {

        if (verify) {
            // While a ride is being followed (step "3") and its status is 1, the rating screen is
            // not opened; a dialog is shown instead.
            if (currentStep == "3") {
                if (solicitationService.rideInfo.cdStatus == 1) {
                    Utils.showBasicDialog(
                        this,
                        this.resources.getString(R.string.attention),
                        this.resources.getString(R.string.wait_driver)
                    ) { }
                    return
                }
            }
        }

        val idRide = solicitationService.currentIdRide.toInt()
        val intent = Intent(this, RatingActivity::class.java).apply {
            putExtra("idRide", idRide)
        }
        // Request 18 is answered with result 19, which resets the screen to step "1".
        startActivityForResult(intent, 18)
    }

    internal fun showAuthorizations() {
        val intent = Intent(this, AuthorizationActivity::class.java)
        startActivityForResult(intent, 2)
    }

    internal fun showPaymentMethods() {
        val intent = Intent(this, CreditCardActivity::class.java)
        intent.putExtra("type", "menu")
        startActivityForResult(intent, 2)
    }

    internal fun showMessages() {
        val intent = Intent(this, MessagesActivity::class.java)
        startActivityForResult(intent, 43)
    }

    internal fun showRides() {
        val intent = Intent(this, RunningActivity::class.java)
        startActivityForResult(intent, 12)
    }

    internal fun showAttest() {
        val intent = Intent(this, WaitingAttestActivity::class.java)
        startActivity(intent)
    }

    internal fun showPreAut() {
        val intent = Intent(this, WaitingAuthorization::class.java)
        startActivity(intent)
    }

    internal fun showNotFinalized() {
        val intent = Intent(this, WaitingFinalizationActivity::class.java)
        startActivity(intent)
    }

    internal fun showScheduledRides() {
        val configShareSchedule = configService.getConfigWithName("compartilha_agendamento")
        // toBoolean() is true only for "true", ignoring case; a missing config or any other value
        // opens the plain scheduled list.
        val shareSchedule = configShareSchedule?.toBoolean() ?: false
        val intent = Intent(this, ScheduledActivity::class.java)

        if (shareSchedule)
            startActivityForResult(
                Intent(this, ShareScheduleActivity::class.java),
                14
            )
        else
            startActivityForResult(intent, 14)
    }

    internal fun showCompletedRides() {
        val intent = Intent(this, CompletedActivity::class.java)
        startActivityForResult(intent, 12)
    }

    internal fun showFavorites() {
        val intent = Intent(this, FavoritesActivity::class.java)
        startActivityForResult(intent, 4)
    }

    internal fun showNetwork() {
        val intent = Intent(this, NetworkActivity::class.java)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Favorites results carry the chosen address; a missing Intent leaves the map untouched.
        if (requestCode == 4 && resultCode == 5) { //favorites
            if (data != null) {
                mapHelper.setAddressPosition(data)
            }
        } else {
            if (requestCode == 2 && resultCode == 3) { //auth
                menuHelper.checkMenuLayout()
                // With no result Intent this falls back to true, but an Intent lacking the extra
                // gives false, so the two cases are handled differently.
                val showAuthorizations = data?.getBooleanExtra("showAuthorizations", false) ?: true
                checkUserIsLoggedIn(showAuthorizations)
                mapHelper.getLocationByWs(mapHelper.initAddressModel)
            } else if (requestCode == 43 && resultCode == 43) { //messages
                val showAuthorizations = data?.getBooleanExtra("showAuthorizations", false) ?: true
                checkUserIsLoggedIn(showAuthorizations)
            } else if (requestCode == 2 && resultCode == 43) {
                menuHelper.checkMenuLayout()
            } else if (requestCode == 6 && resultCode == 7) { //preference
                // The snapshot is replaced rather than merged, so after this it holds exactly the
                // current selection.
                attendanceService.lastPreferencesList.clear()
                attendanceService.lastPreferencesList.addAll(attendanceService.selectedPreferences)
                checkPreferences()
            } else if (requestCode == 8 && resultCode == 9) { //calendar
                data?.let {
                    val schedule = it.getBooleanExtra("schedule", false)
                    checkSchedule(schedule)
                }
            } else if (requestCode == 10 && resultCode == 11) { //payment
                checkPayment()
            } else if (requestCode == 12 && resultCode == 13) { //ride
                data?.let {
                    // A ride result (13) must carry "idRide" as a String extra, or this line
                    // throws.
                    val idRide = it.getStringExtra("idRide")!!.toString()
                    followRide(idRide)
                }
            } else if (requestCode == 18 && resultCode == 19) { //rating ride
                menuHelper.checkMenuLayout()
                setupStep("1")
            } else if (requestCode == 34 && resultCode == 35) {
                menuHelper.checkMenuLayout()
                setupStep("1")
            } else if (requestCode == 22 && resultCode == 23) { //classificator
                setClassificators()
            } else if (requestCode == 24 && resultCode == 25) {
                menuHelper.checkMenuLayout()
            } else if (requestCode == 38 && resultCode == 39) { //survey
                data?.let {
                    // The survey extra is read only when an Intent came back, but
                    // setSolicitationData runs in either case.
                    uiSurvey = it.getStringExtra("uiSurvey")!!.toString()
                }
                setSolicitationData()
            }
        }
    }

    fun setClassificators() {
        val service = (application as MvpApp).classificatorsFormService
        solicitationService.autorizations = service.getArrayFormAut()
        // A fresh model is built on every call, so authorizations from an earlier request attempt
        // are not kept.
        objectSolicitation = SolicitationModel()

        if (solicitationService.arrayFormAut.size > 0) {
            var i = 0
            var obj: Map<String, Any?>
            for (map in solicitationService.arrayFormAut) {
                obj = map
                // Pre-increment numbers the authorizations from 1, so three form entries are
                // stored as 1, 2 and 3.
                objectSolicitation.setAutorization(++i, obj)
            }
        }
        verifyClassificator = false
        verifyFixedPrice = false
        // These flags are set before startRideRequest runs, so it sees the state they give.
        verifyDuplicity = true

        startRideRequest()
    }

    fun followRide(idRide: String) {
        // The step is switched to "3" before the chat and status are loaded, and openRating(true)
        // checks the ride status only in that step.
        setupStep("3")
        solicitationService.loadChatMessages(idRide)
        mMainPresenter.getStatusRide(this, idRide)
    }

    fun checkPayment() {
        // The default label and icon are shown only when neither the current nor the last payment
        // is set.
        if (attendanceService.selectedPayment == null && attendanceService.lastSelectedPayment == null) {
            val btnPaymentText = findViewById(R.id.btnPaymentText) as TextView
            btnPaymentText.text = this.resources.getString(R.string.payment)
            findViewById<ImageView>(R.id.btnPaymentImage).setImageResource(R.drawable.home_pagamento)
            return
        }

        val payment = attendanceService.selectedPayment

        attendanceService.checkIfPaymentExists(payment!!) { returnModel ->
            if (returnModel.success) {
                val btnPaymentText = findViewById(R.id.btnPaymentText) as TextView
                btnPaymentText.text = payment.dsFormaPagamento
                // getIdentifier returns 0 when imageClass names no drawable in this package.
                val drawableResourceId: Int = resources.getIdentifier(
                    payment.imageClass,
                    "drawable",
                    this.packageName
                )
                findViewById<ImageView>(R.id.btnPaymentImage).setImageResource(drawableResourceId)
            } else {
                val btnPaymentText = findViewById(R.id.btnPaymentText) as TextView
                btnPaymentText.text = this.resources.getString(R.string.payment)
                findViewById<ImageView>(R.id.btnPaymentImage).setImageResource(R.drawable.home_pagamento)
            }
        }
    }

    /***
     *
     * Verifica se deve exibir o texto da estimativa da corrida.
     * Categorias com preço fechado nunca exibem o texto.
     *
     * @param show se o texto da estimativa deve ser exibido
     */
    fun checkEstimativeText(show: Boolean) {
        var _show = show

        val category = attendanceService.categorySelected
        // A closed-price category hides the estimate whatever the caller asked for.
        if (category != null && category.StPrecoFechado == "1") {
            _show = false
        }

        // When hidden, the text is GONE unless both a category and a destination are set; in that
        // case it is INVISIBLE, so it keeps its space in the layout.
        var visibilitySate = View.GONE

        if (attendanceService.categorySelected != null) {
            if (mapHelper.destinationAddressModel.isSet) {
                visibilitySate = View.INVISIBLE
            }
        }

        findViewById<TextView>(R.id.textEstimative).apply {
            this.visibility = if (_show) View.VISIBLE else visibilitySate
        }

        if (attendanceService.categorySelected != null) {
            checkShowPreference()
            checkLabelButton()
        } else {
            // With no category, the rate text is changed only for estimated values; otherwise its
            // visibility stays as it was.
            if (attendanceService.isEstimatedValue) {
                findViewById<TextView>(R.id.textEstimativeRate).apply {
                    this.visibility = if (_show) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /***
     *
     * Verifica se deve exibir o botão de preferência para a categoria selecionada
     */

    private fun checkShowPreference() {

        val category = attendanceService.categorySelected

        // With NrPreferencia null, the button's visibility is left unchanged; otherwise, for
        // example, "0" hides it and "2" shows it.
        if (category != null && category.NrPreferencia != null) {
            val showBtnPreference: Boolean = category.NrPreferencia.toInt() >= 1

            findViewById<LinearLayout>(R.id.btnPreference).apply {
                this.visibility = if (showBtnPreference) View.VISIBLE else View.GONE
            }
        }

    }

    /**
     * Verifica se deve mostrar o nome da categoria no botão de pedir corrida
     */

    private fun checkLabelButton() {
        // In step "1" the request button keeps its current label.
        if (currentStep == "1") {
            return
        }

        val configShowCorridaCategoria =
            configService.getConfigWithName("botao_pedir_corrida")
        // The category name is appended only when the config value is exactly "CATEGORIA", for
        // example giving the request label followed by the category name.
        if (configShowCorridaCategoria != null && configShowCorridaCategoria == "CATEGORIA") {
            // This is reached only from checkEstimativeText after categorySelected was found
            // non-null.
            if (this.attendanceService.categorySelected!!.name != null) {
                val btnText = this.resources.getString(R.string.request)
                val text = "$btnText ${this.attendanceService.categorySelected!!.name}"
                findViewById<Button>(R.id.btnRequest).apply {
                    this.text = text
                }
            }
        }
    }
}
