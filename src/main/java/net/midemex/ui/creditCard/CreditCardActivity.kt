/*
 * Lets a signed-in user view, enter, camera-scan, save, validate and remove one stored credit
 * card; anonymous users only see a notice. The card fields cardHolderName, cardNumber, expiry and
 * cvv are filled from the card editor result, the camera scan result or the first card that
 * listCards returns, and setCardData and saveCard read them. Saving goes through checkFields,
 * which checks CPF and CEP and then, for the JUNO operator, gets a DirectCheckout card hash before
 * saveCard posts the body. Other operators save with an empty hash. When the configured card type
 * is "IFRAME" and no card is stored, the form is replaced by a register button that opens
 * IframeCard, and that screen's result reloads the list.
 */
package net.midemex.ui.creditCard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import br.com.juno.directcheckout.DirectCheckout
import br.com.juno.directcheckout.model.Card
import br.com.juno.directcheckout.model.DirectCheckoutException
import br.com.juno.directcheckout.model.DirectCheckoutListener

import com.cooltechworks.creditcarddesign.CardEditActivity

import io.card.payment.CardIOActivity
import io.card.payment.CreditCard

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_creditcard.*

import org.jetbrains.anko.doAsync

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.enums.CreditOperatorType
import net.midemex.helpers.ProgressDialog
import net.midemex.model.CreditCardModel
import net.midemex.model.LoginModel
import net.midemex.service.ConfigService
import net.midemex.service.CreditCardService
import net.midemex.ui.iframeCard.IframeCard
import net.midemex.util.CardType
import net.midemex.util.Constants
import net.midemex.util.Mask
import net.midemex.util.Utils

class CreditCardActivity : AppCompatActivity(), CreditCardMvpView {

    private lateinit var dataManager: DataManager
    lateinit var creditCardService: CreditCardService
    private lateinit var configService: ConfigService
    /**
     * expiry must be in MM/YY form with a slash, because checkFields and saveCard split it on '/'
     * and read index 1, which throws if the slash is missing.
     */
    var cardHolderName = ""
    var cardNumber = ""
    var expiry = ""
    var cvv = ""
    /**
     * Set by listCards and remove; while true, the card editor click and scanCard do nothing, and
     * the options menu is not inflated.
     */
    var hasCard = false
    /**
     * Defaults to "COMUM" and is replaced by the tipo_cartao config value; only "IFRAME" changes
     * which layout listCards and remove show.
     */
    var cardType = "COMUM"
    var myMenu: Menu? = null
    /**
     * String form of cdPessoaCartaoCredito; confirmCard calls toInt on it, so it must be numeric
     * whenever validation runs.
     */
    var idCard = ""
    /**
     * When the caller passes "payment", a successful save finishes with RESULT_PAYMENT_CODE
     * instead of reloading the card list.
     */
    var type = ""
    private lateinit var user: LoginModel

    private lateinit var mCreditCardPresenter: CreditCardPresenter<CreditCardMvpView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_creditcard)

        dataManager = (application as MvpApp).dataManager
        configService = (application as MvpApp).configService


        mCreditCardPresenter = CreditCardPresenter(dataManager)
        mCreditCardPresenter.onAttach(this)

        // The caller must supply the "type" extra; if it is absent, the !! throws during onCreate.
        type = intent.getStringExtra("type")!!

        creditCardService = CreditCardService(dataManager, configService)

        user = dataManager.getDataLoginModel()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val tipoCartao = configService.getConfigWithName("tipo_cartao")

        if (tipoCartao != null) {
            cardType = tipoCartao
        }

        // Opens the editor prefilled with the current field values, so an unsaved card can be
        // edited again; a stored card cannot be edited this way.
        cardView.setOnClickListener{

            if(!hasCard){
                val intent = Intent(this, CardEditActivity::class.java)
                intent.putExtra("card_holder_name", cardHolderName)
                intent.putExtra("card_number", cardNumber)
                intent.putExtra("card_expiry", expiry)
                intent.putExtra("card_cvv", cvv)
                startActivityForResult(intent, Constants.REQUEST_CREDIT_CARD_CODE)
            }
        }

        // The masks insert '.' and '-' characters, which saveCard strips again before sending the
        // CPF and CEP.
        form_cpf.addTextChangedListener(Mask.mask("###.###.###-##", form_cpf))

        form_cep.addTextChangedListener(Mask.mask("#####-###", form_cep))

        btnSaveCard.setOnClickListener{
            checkFields()
        }

        removeCard.setOnClickListener{
            removeCard()
        }

        validateCard.setOnClickListener{
            confirmCard()
        }

        btnRegisterCard.setOnClickListener{
            registerCard()
        }

        // For non-anonymous users, the app token is requested in the background only when it is
        // empty, and listCards is called right away rather than after that request finishes.
        if(user.tipoLogin == "anonimo"){
            showLoginAnonimo()
        }else{

            if(user.appToken == ""){
                doAsync {
                    creditCardService.getTokenAPP()
                }
            }

            listCards()
        }

        // Enter submits only on key-up and consumes that event; key-down and all other keys return
        // false so normal input handling continues.
        form_cep.setOnKeyListener{ view, keyCode, event->
            if(keyCode == KeyEvent.KEYCODE_ENTER){
                if(event.action == KeyEvent.ACTION_UP){
                    checkFields()
                    true
                }else {
                    false
                }
            }else {
                false
            }
        }

        // checkFields calls DirectCheckout.getCardHash for the same operator, so this
        // initialization has to happen before the user can save.
        if(getCardOperatorType() == CreditOperatorType.JUNO.type){
            DirectCheckout.initialize(this, true)
        }

    }

    /**
     * A null or empty config falls back to JUNO; a non-numeric value makes toInt throw
     * NumberFormatException.
     */
    private fun getCardOperatorType(): Int{
        val type = configService.getConfigWithName("tipo_operadora_credito")

        if(type != null && type != ""){
            return type.toInt()
        }

        return CreditOperatorType.JUNO.type
    }

    /**
     * The camera item is hidden only if a menu was captured; onCreateOptionsMenu never captures
     * one for anonymous users.
     */
    private fun showLoginAnonimo(){

        layout_form.visibility = View.GONE
        layout_options.visibility = View.GONE
        cardView.visibility = View.GONE
        textAnonimous.visibility = View.VISIBLE

        if(myMenu != null){
            val item = myMenu?.findItem(R.id.menu_camera)

            if(item !=null){
                item.isVisible = false
            }
        }

    }

    /**
     * The four card values must all be non-empty, then CPF and CEP are checked in that order; only
     * emptiness is checked, not their format.
     */
    private fun checkFields(){

        if(cardHolderName != "" && cardNumber != "" && expiry != "" && cvv != ""){

            if(form_cpf.text.toString().isEmpty()){
                form_cpf.error = getString(R.string.field_required)
                return
            }

            if(form_cep.text.toString().isEmpty()){
                form_cep.error = getString(R.string.field_required)
                return
            }

            if(getCardOperatorType() == CreditOperatorType.JUNO.type){
                // Builds a four-digit year from the century digits of the current year plus the
                // two digits after the slash; with a current year starting "20", expiry "09/27"
                // gives "2027".
                var year = Calendar.getInstance().get(Calendar.YEAR).toString()
                year = year.substring(0, 2)
                year += expiry.split("/")[1]

                // Spaces are removed from the number before hashing. On success the hash is passed
                // to saveCard; on failure only a toast is shown and nothing is saved.
                DirectCheckout.getCardHash(Card(cardNumber.replace(" ", ""), cardHolderName, cvv, expiry.split("/")[0], year), object : DirectCheckoutListener<String> {
                    override fun onSuccess(cardHash: String) {
                        saveCard(cardHash)
                    }

                    override fun onFailure(exception: DirectCheckoutException) {
                        Toast.makeText(applicationContext, exception.message, Toast.LENGTH_LONG).show()
                    }

                })
            }else{
                saveCard("")
            }

        }else{
            Toast.makeText(this, resources.getString(R.string.enter_card_details), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On success only the first element of dataList is read, so a successful response is expected
     * to hold at least one card.
     */
    private fun listCards(){
        creditCardService.listCards(this){ returned ->

            if(returned.success){
                hasCard = true
                val card  = returned.dataList[0] as CreditCardModel

                // A missing holder name becomes a single space rather than an empty string.
                cardHolderName = card.dsNomeTitulo ?: " "
                cardNumber = card.nrCartaoTruncado ?: ""
                expiry = "${card.nrValidadeMes}/${card.nrValidadeAno}"
                idCard = card.cdPessoaCartaoCredito.toString()

                // Status 27 opens the validation dialog immediately and, below, keeps the validate
                // button visible; any other status hides that button.
                if(card.cdStatus == 27){
                    confirmCard()
                }

                // A non-empty server message on a successful listing is shown in place of the
                // normal card text.
                if(returned.message != "" && returned.message != null){
                    textCard.visibility = View.GONE
                    textCardError.visibility = View.VISIBLE
                    textCardError.text = returned.message
                }else{
                    textCard.visibility = View.VISIBLE
                    textCardError.visibility = View.GONE
                }

                if(card.cdStatus== 27){
                    validateCard.visibility =  View.VISIBLE
                }else{
                    validateCard.visibility = View.INVISIBLE
                }

                setCardData()
            }else{
                hasCard = false
            }

            // Only the no-card IFRAME case differs; both remaining branches call showHideDetails.
            if(!hasCard && cardType == "IFRAME"){
                cardIframe()
            }else if(hasCard && cardType == "IFRAME"){
                showHideDetails()
            }else{
                showHideDetails()
            }
        }
    }

    private fun cardIframe(){
        layout_options.visibility = View.GONE
        layout_form.visibility = View.GONE
        cardView.visibility = View.GONE
        layoutIframeRegister.visibility = View.VISIBLE

        if(myMenu != null){
            val item = myMenu?.findItem(R.id.menu_camera)

            if(item !=null){
                item.isVisible = false
            }
        }
    }

    /**
     * Pushes the current field values into cardView; clearFields relies on this to blank the
     * displayed card.
     */
    private fun setCardData(){
        cardView.setCardHolderName(cardHolderName)
        cardView.setCardExpiry(expiry)
        cardView.setCardNumber(cardNumber)
    }

    /**
     * The no-card branch leaves cardView and layoutIframeRegister visibility as they were.
     */
    private fun showHideDetails(){
        if(hasCard == true){
            layout_options.visibility = View.VISIBLE
            layout_form.visibility = View.GONE
            cardView.visibility = View.VISIBLE
            layoutIframeRegister.visibility = View.GONE

            if(myMenu != null){
                val item = myMenu?.findItem(R.id.menu_camera)

                if(item !=null){
                    item.isVisible = false
                }
            }
        }else{
            layout_options.visibility = View.GONE
            layout_form.visibility = View.VISIBLE

            if(myMenu != null){
                val item = myMenu?.findItem(R.id.menu_camera)

                if(item !=null){
                    item.isVisible = true
                }
            }
        }
    }

    /**
     * The local cardType holds the brand detected from the number and shadows the field that holds
     * the layout mode.
     */
    private fun saveCard(cardHash: String){
        val cardType = CardType.detect(cardNumber)

        // Month and year come from the MM/YY expiry; CPF loses its mask dots and dash, and CEP
        // loses its dash.
        val bodyMap = mapOf(
                "nrCartao" to cardNumber.replace(" ", ""),
                "nrValidadeMes" to expiry.split("/")[0],
                "nrValidadeAno" to expiry.split("/")[1],
                "dsNomeTitulo" to cardHolderName,
                "nrCodigoSeguranca" to cvv,
                "nrCPF" to form_cpf.text.toString().replace(".", "").replace("-", ""),
                "dsTipoCartaoBandeira" to cardType,
                "nrCep" to form_cep.text.toString().replace("-", ""),
                "dsHashCartao" to cardHash
        )


        val progress = ProgressDialog.progressDialog(this)
        progress.show()

        // The progress dialog is hidden as soon as the callback runs, whatever the result.
        creditCardService.saveCard(this, bodyMap){ returned ->
            progress.hide()
            Toast.makeText(this, returned.message, Toast.LENGTH_SHORT).show()

            if(returned.success){
                if(type == "payment"){
                    val intentResult = Intent()
                    setResult(Constants.RESULT_PAYMENT_CODE, intentResult)
                    finish()
                }else{
                    listCards()
                }
            }
        }
    }

    private fun removeCard(){
        // Shows the current card number in the question; choosing the negative option does
        // nothing.
        Utils.showConfirmDialog(this, resources.getString(R.string.remove_card), resources.getString(R.string.remove_ask, cardNumber),
                {
                    remove()
                },
                {})
    }

    /**
     * The currency label comes from moeda_padrao config and defaults to "R$" when that is missing.
     */
    private fun confirmCard(){

        var moeda = configService.getConfigWithName("moeda_padrao")

        if(moeda == null){
            moeda = "R$"
        }

        // The dialog reports whether the user chose to save and the value entered; that value is
        // sent together with idCard to confirm the card.
        Utils.showDollarAuthDialog(this, moeda){ save, value ->

            if(save){

               creditCardService.confirmCard(this, idCard.toInt(), value){ returned ->

                   if(returned.success){
                     validateCard.visibility = View.INVISIBLE
                   }

                   Toast.makeText(this, returned.message, Toast.LENGTH_LONG).show()
               }

            }

        }

    }

    /**
     * On success, clears all card data and returns to the IFRAME register layout or to the entry
     * form, depending on cardType.
     */
    private fun remove(){
        val progress = ProgressDialog.progressDialog(this)
        progress.show()
        creditCardService.removeCard(this, this.idCard) { returned ->
            progress.hide()
            Toast.makeText(this, returned.message, Toast.LENGTH_SHORT).show()
            if(returned.success){
                clearFields()
                hasCard = false

                if(cardType == "IFRAME"){
                    cardIframe()
                }else{
                    showHideDetails()
                }
            }
        }
    }

    /**
     * Empties the card fields and the CPF and CEP inputs, then redraws cardView with the blanks.
     */
    private fun clearFields(){
        cardHolderName = ""
        cardNumber = ""
        expiry = ""
        cvv = ""
        idCard = ""

        form_cpf.setText("")
        form_cep.setText("")

        setCardData()
    }

    /**
     * Does nothing while a card is stored; card.io is asked to require expiry, CVV and holder
     * name, and the result arrives under REQUEST_SCAN_CARD_CODE.
     */
    private fun scanCard(){
        if (hasCard) {
            return
        }

        val intent = Intent(this, CardIOActivity::class.java)
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
        intent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true)
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true)
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true)
        intent.putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false)
        startActivityForResult(intent, Constants.REQUEST_SCAN_CARD_CODE)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home ->{
                finish()
                return true
            }

            R.id.menu_camera ->{
                scanCard()

                return true
            }

            else ->{
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * The camera menu is inflated only for non-anonymous users with no card at the time the menu
     * is first built; otherwise myMenu stays null, and later visibility toggles do nothing.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        if(user.tipoLogin != "anonimo"){
            if(!hasCard){
                val inflater = menuInflater
                inflater.inflate(R.menu.camera_button, menu)
                myMenu = menu
            }
        }

        return true
    }

    /**
     * Editor results need RESULT_OK and all four extras. Scan results are accepted whenever the
     * scan extra is present, regardless of resultCode. Iframe results reload the list only on
     * RESULT_IFRAME_CODE.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == Constants.REQUEST_CREDIT_CARD_CODE){
            if(resultCode == Activity.RESULT_OK){
                if(data != null){

                    // Each extra is asserted non-null, so an editor result missing any of them
                    // throws.
                    cardHolderName = data.getStringExtra("card_holder_name")!!
                    cardNumber = data.getStringExtra("card_number")!!
                    expiry = data.getStringExtra("card_expiry")!!
                    cvv = data.getStringExtra("card_cvv")!!

                    setCardData()

                    form_cpf.requestFocus()

                    // After filling the card, focus moves to CPF and the keyboard is forced open
                    // so the user can continue the form.
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY)
                }
            }
        }else if(requestCode == Constants.REQUEST_SCAN_CARD_CODE){
            if(data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)){
                var scanResult: CreditCard = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT)!!
                Log.d("TAG_CARD", scanResult.isExpiryValid.toString() + " " + scanResult.expiryMonth.toString() + "/" + scanResult.expiryYear.toString())

                cardHolderName = scanResult.cardholderName
                cardNumber = scanResult.cardNumber
                // Pads the month to two digits and keeps the last two digits of the year; month 3
                // and year 2027 give "03/27", matching the format checkFields splits.
                expiry = scanResult.expiryMonth.toString().padStart(2, '0') + "/" + scanResult.expiryYear.toString().takeLast(2)
                cvv = scanResult.cvv

                setCardData()

                form_cpf.requestFocus()

                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY)
            }
        }else if(requestCode == Constants.REQUEST_IFRAME_CODE){
            if(resultCode == Constants.RESULT_IFRAME_CODE){
                listCards()
            }
        }
    }

    /**
     * Opens the iframe registration screen; onActivityResult reloads the cards when it returns
     * RESULT_IFRAME_CODE.
     */
    private fun registerCard(){
        val intent = Intent(this, IframeCard::class.java)
        startActivityForResult(intent, Constants.REQUEST_IFRAME_CODE)
    }

}
