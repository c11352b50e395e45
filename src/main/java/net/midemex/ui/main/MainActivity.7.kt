package net.midemex.ui.main

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.helpers.MapHelper
import net.midemex.service.AttendanceService
import net.midemex.service.SolicitationService
import net.midemex.service.SurveyService
import net.midemex.ui.classificators.ClassificatorsActivity
import net.midemex.ui.survey.SurveyActivity
import net.midemex.util.Utils

// This file shows part 7 of 9 of the MainActivity class. This part holds the dialogs for the
// address, the reference and the contract number, the contract validation and the opening of
// the classificators page. Members used here that are declared in other parts:
//   fun getRequiredReference(): Boolean
//   fun setReferenceAsked(referenceAsked: Boolean)
//   fun setVerifyFixedPrice(verifyFixedPrice: Boolean)
//   fun setVerifyClassificator(verifyClassificator: Boolean)
//   fun setSelectedContract(selectedContract: String)
//   fun setVerifyDuplicity(verifyDuplicity: Boolean)
//   private fun startRideRequest()
//   fun setupStep(step: String)
/**
 * Activity principal responsável pelo mapa, solicitação de corrida,
 * validações de corrida, exibição de dialogs e controle geral da aplicação.
 */
class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView,
    NavigationView.OnNavigationItemSelectedListener, ConnectivityReceiver.ConnectivityReceiverListener {

    // ==========================================================================
    // VARIÁVEIS E SERVIÇOS
    // ==========================================================================
    lateinit var mapHelper: MapHelper
    // Responsável por manipular o mapa e o endereço inicial

    lateinit var dataManager: DataManager
    // Gerenciador principal de acesso a dados

    private lateinit var solicitationService: SolicitationService
    // Responsável pelas operações relacionadas à solicitação

    private lateinit var dialogLoading: Dialog
    // Diálogo de carregamento

    private var selectedContract: String? = null
    /**
     * Must be initialized before any method here runs, since its selections are read with !!.
     */
    lateinit var attendanceService: AttendanceService

    /**
     * Needs a category to be selected, because categorySelected is unwrapped with !! and throws
     * otherwise. On a failed reply only a toast is shown and no screen opens. On success the
     * survey service is stored on MvpApp before SurveyActivity starts, so it is in place when that
     * screen opens. The result comes back under request code 38.
     */
    private fun checkCategorySurvey() {
        // A new SurveyService is created on every call, and only a successful one replaces the
        // instance held by MvpApp.
        val surveyService = SurveyService(dataManager)
        val cdEnquete = attendanceService.categorySelected!!.CdEnquete
        surveyService.getSurvey(cdEnquete) { returned ->
            if (!returned.success) {
                Toast.makeText(this@MainActivity, returned.message, Toast.LENGTH_SHORT).show()
            } else {
                // A successful reply with a null dataList throws here, before anything is stored
                // on the application.
                surveyService.setSurveyArray(returned.dataList!!)
                val application = application as MvpApp
                application.setSurveyService(surveyService)
                val i = Intent(this@MainActivity, SurveyActivity::class.java)
                startActivityForResult(i, 38)
            }
        }
    }

    private fun dialogAddress() {
        // Cria o layout do dialog utilizando o arquivo XML
        // "form_address_not_found", permitindo entrada manual de endereço
        // quando o mesmo não for localizado automaticamente.
        val inflater = layoutInflater
        // Inflating with a null root drops the root layout params; the view gets its parent from
        // the dialog it is passed to.
        val view = inflater.inflate(R.layout.form_address_not_found, null)

        // Recupera os campos de entrada presentes no dialog
        val etAddress = view.findViewById<EditText>(R.id.editTextAddress)
        val etNumber = view.findViewById<EditText>(R.id.editTextNumber)

        // Solicita foco inicial para o campo de endereço
        etAddress.requestFocus()

        // Obtém o gerenciador do teclado virtual
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Força a exibição imediata do teclado
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)

        // Oculta o teclado ao pressionar ENTER no campo de número
        etNumber.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                // Checking ACTION_DOWN runs the hide once per press instead of again on key
                // release.
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
            // Returning false leaves the key event unconsumed, so the EditText still handles Enter
            // normally after the keyboard is hidden.
            false
        }

        // Recupera textos exibidos no dialog
        val title = resources.getString(R.string.address_not_found)
        val message = resources.getString(R.string.address_not_found_text)
        val confirm = resources.getString(R.string.change)
        val cancel = resources.getString(R.string.cancel)

        // ======================================================================
        // EXIBE O DIALOG PERSONALIZADO
        // ======================================================================
        Utils.showViewDialog(
            this,                                   // Contexto atual
            title,                                  // Título
            message,                                // Mensagem
            R.drawable.ic_warning_black_24dp,     // Ícone
            view,                                   // Layout customizado
            confirm,                                // Botão confirmar
            cancel,                                 // Botão cancelar

            // Método executado ao confirmar
            {
                // Only the street is required. The comparison is against "" exactly, so a value
                // made only of spaces passes. The number is optional and goes through as typed.
                if (etAddress.text.toString() == "") {

                    // Mensagem de validação
                    Toast.makeText(
                        this@MainActivity,
                        resources.getString(R.string.all_required),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {

                    // Realiza validação do endereço informado
                    verifyAddressDialog(
                        etAddress.text.toString(),
                        etNumber.text.toString()
                    )
                }

                // Oculta o teclado virtual
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            },

            // Método executado ao cancelar: oculta o teclado virtual
            {
                // Cancel only hides the keyboard. The initial address model stays as it was and no
                // step change happens.
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        )
    }

    /**
     * Callers pass EditText text, so number is never null here, but it may be "". With "Rua A" and
     * "" the complete address is just "Rua A", and number is stored as "" rather than null.
     */
    private fun verifyAddressDialog(address: String, number: String?) {

        // Monta o endereço completo concatenando:
        // rua + número, quando o número existir
        var completeAddress = address

        if (number != null && number != "") {

            // Exemplo:
            // "Avenida Central" + ", 123"
            completeAddress += ", $number"
        }

        // Atualiza o objeto de endereço inicial
        mapHelper.initAddressModel.place =
            address // Somente o nome da rua
        // These fields overwrite the initial address model in place. The reference and any other
        // fields keep their earlier values.
        mapHelper.initAddressModel.number =
            number // Número do endereço
        mapHelper.initAddressModel.completeAddress =
            completeAddress // Endereço formatado
        // Fixed values "N" and "init" mark this model as manually typed and as the starting
        // address.
        mapHelper.initAddressModel.source =
            "N" // Origem informada manualmente
        mapHelper.initAddressModel.type =
            "init" // Tipo inicial

        // Avança para a segunda etapa da interface
        setupStep("2")
    }

    /**
     * Confirm only moves on when the required check passes. A failed check leaves referenceAsked
     * unchanged and starts nothing. Cancel sets referenceAsked to false and does not call
     * startRideRequest either.
     */
    private fun dialogReference() {

        // ======================================================================
        // CARREGA O LAYOUT
        // ======================================================================

        // Cria o inflater responsável por transformar o XML em objetos visuais
        val inflater = layoutInflater

        // Carrega o layout XML "form_reference"
        val view =
            inflater.inflate(
                R.layout.form_reference,
                null
            )

        // Recupera o endereço inicial selecionado pelo usuário
        val completeAddress =
            mapHelper.initAddressModel.completeAddress

        // Recupera o campo de texto presente no dialog
        val editText =
            view.findViewById<EditText>(
                R.id.editText
            )

        // ======================================================================
        // CONFIGURA O FOCO INICIAL
        // ======================================================================

        // Solicita foco inicial ao campo
        editText.requestFocus()

        // Obtém o gerenciador do teclado virtual
        val imm =
            getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager

        // Força abertura imediata do teclado
        imm.toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            1
        )

        // ======================================================================
        // CONFIGURA AÇÃO DE TECLADO
        // ======================================================================

        // Oculta o teclado ao pressionar ENTER
        editText.setOnKeyListener { _, keyCode, event ->
            if (
                keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN
            ) {
                // Hides the keyboard on Enter but leaves the dialog open, so confirm is still
                // needed.
                imm.hideSoftInputFromWindow(
                    view.windowToken,
                    0
                )
            }
            // Returning false lets the EditText keep its default Enter handling.
            false
        }

        // ======================================================================
        // TEXTOS DO DIALOG
        // ======================================================================

        // Recupera textos configurados nos arquivos strings.xml
        val title =
            resources.getString(
                R.string.confirm_address
            )

        // Concatena endereço com instrução adicional
        val body =
            completeAddress +
                    ". \n" +
                    resources.getString(
                        R.string.add_reference
                    )

        val confirm =
            resources.getString(
                R.string.confirm
            )

        val cancel =
            resources.getString(
                R.string.cancel
            )

        // ======================================================================
        // EXIBE O DIALOG PERSONALIZADO
        // ======================================================================

        Utils.showViewDialog(

            // Contexto atual
            this,

            // Título
            title,

            // Corpo
            body,

            // Ícone
            R.drawable.ic_warning_black_24dp,

            // Layout customizado
            view,

            // Botão confirmar
            confirm,

            // Botão cancelar
            cancel,

            // ==============================================================
            // ACTION CONFIRM
            // ==============================================================

            {
                // Recupera indicador de obrigatoriedade da referência
                val requiredReference =
                    getRequiredReference()

                // Valida preenchimento obrigatório
                if (
                    requiredReference &&
                    editText.text.toString() == ""
                ) {

                    // Exibe mensagem de validação
                    Toast.makeText(
                        this@MainActivity,
                        resources.getString(
                            R.string.reference_required
                        ),
                        Toast.LENGTH_SHORT
                    ).show()

                } else {

                    // Marca que a referência foi solicitada
                    setReferenceAsked(true)

                    // Atualiza o modelo de endereço inicial
                    val auxInitAddressModel =
                        mapHelper.initAddressModel

                    // The reference is written before startRideRequest so the request reads the
                    // new value. When a reference is not required, an empty field is stored as ""
                    // and the request still goes ahead.
                    auxInitAddressModel
                        .reference =
                        editText.text.toString()

                    // Continua o fluxo da solicitação
                    startRideRequest()
                }

                // Oculta o teclado
                imm.hideSoftInputFromWindow(
                    view.windowToken,
                    0
                )
            },

            // ==============================================================
            // ACTION CANCEL
            // ==============================================================

            {
                // Marca que a referência será ignorada
                setReferenceAsked(false)

                // Oculta o teclado
                imm.hideSoftInputFromWindow(
                    view.windowToken,
                    0
                )
            }
        )
    }

    /**
     * The body argument is "" because the message is shown as HTML inside form_text instead.
     * Confirm turns off the fixed price check and turns on the duplicity check before restarting
     * the request. Cancel keeps verifyFixedPrice true and starts nothing.
     */
    private fun dialogFixedPrice(message: String) {

        // ======================================================================
        // CARREGA O LAYOUT
        // ======================================================================

        // Obtém o inflater responsável por inflar o XML
        val inflater = layoutInflater

        // Carrega o layout "form_text"
        val view =
            inflater.inflate(
                R.layout.form_text,
                null
            )

        // Recupera o TextView principal do formulário
        val textView =
            view.findViewById<TextView>(
                R.id.textViewForm
            )

        // Define o conteúdo HTML da mensagem recebida
        Utils.textViewHtml(
            textView,
            message
        )

        // ======================================================================
        // TEXTOS DO DIALOG
        // ======================================================================

        // Título principal
        val title =
            resources.getString(
                R.string.attention
            )

        // Texto botão confirmar
        val confirm =
            resources.getString(
                R.string.confirm
            )

        // Texto botão cancelar
        val cancel =
            resources.getString(
                R.string.cancel
            )

        // ======================================================================
        // EXIBE O DIALOG PERSONALIZADO
        // ======================================================================

        Utils.showViewDialog(

            // Contexto atual
            this,

            // Título
            title,

            // Corpo
            "",

            // Ícone
            R.drawable.ic_warning_black_24dp,

            // Layout customizado
            view,

            // Botão confirmar
            confirm,

            // Botão cancelar
            cancel,

            // ==============================================================
            // ACTION CONFIRM
            // ==============================================================

            {
                // Remove a marcação de preço fixo
                setVerifyFixedPrice(false)

                // Habilita verificação de duplicidade
                setVerifyDuplicity(true)

                // Continua a solicitação da corrida
                startRideRequest()
            },

            // ==============================================================
            // ACTION CANCEL
            // ==============================================================

            {
                // Mantém a validação de preço fixo ativa
                this.setVerifyFixedPrice(
                    true
                )
            }
        )
    }

    /**
     * The empty check depends on getRequiredReference, the same flag the reference dialog uses.
     * When it is false, an empty string is still sent to validContractNumber. This dialog reuses
     * form_reference but adds no Enter key listener.
     */
    private fun dialogContractNumber() {

        // ======================================================================
        // CARREGA O LAYOUT
        // ======================================================================

        // Obtém o inflater responsável por inflar o XML
        val inflater = layoutInflater

        // Reutiliza o layout genérico "form_reference"
        val view =
            inflater.inflate(
                R.layout.form_reference,
                null
            )

        // Recupera o campo de texto
        val editText =
            view.findViewById<EditText>(
                R.id.editText
            )

        // ======================================================================
        // CONFIGURA O FOCO INICIAL
        // ======================================================================

        // Solicita foco inicial ao campo
        editText.requestFocus()

        // Obtém o gerenciador do teclado virtual
        val imm =
            getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager

        // Força abertura imediata do teclado
        imm.toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            1
        )

        // ======================================================================
        // TEXTOS DO DIALOG
        // ======================================================================

        // Recupera textos localizados
        val title =
            resources.getString(
                R.string.contract_number
            )

        val body =
            resources.getString(
                R.string.enter_contract_number
            )

        val confirm =
            resources.getString(
                R.string.submit
            )

        val cancel =
            resources.getString(
                R.string.cancel
            )

        // ======================================================================
        // EXIBE O DIALOG PERSONALIZADO
        // ======================================================================

        Utils.showViewDialog(

            // Contexto atual
            this,

            // Título
            title,

            // Corpo
            body,

            // Ícone
            R.drawable.ic_warning_black_24dp,

            // Layout customizado
            view,

            // Botão confirmar
            confirm,

            // Botão cancelar
            cancel,

            // ==============================================================
            // ACTION CONFIRM
            // ==============================================================

            {
                // Recupera indicador de obrigatoriedade
                val requiredReference =
                    getRequiredReference()

                // Valida preenchimento obrigatório
                if (
                    requiredReference &&
                    editText.text.toString() == ""
                ) {

                    // Exibe mensagem de validação
                    Toast.makeText(
                        this@MainActivity,
                        resources.getString(
                            R.string.contract_number_required
                        ),
                        Toast.LENGTH_SHORT
                    ).show()

                } else {

                    // Valida o número do contrato informado
                    validContractNumber(
                        editText.text
                            .toString()
                    )
                }

                // Oculta o teclado
                imm.hideSoftInputFromWindow(
                    view.windowToken,
                    0
                )
            },

            // ==============================================================
            // ACTION CANCEL
            // ==============================================================

            {
                // Oculta o teclado
                imm.hideSoftInputFromWindow(
                    view.windowToken,
                    0
                )
            }
        )
    }

    /**
     * Shows the loading dialog and then requires a payment to be selected, since selectedPayment
     * is unwrapped with !!. Every reply first hides the loading dialog and resets the selected
     * contract to "". A failed check or the "1" branch therefore leaves it empty, and only the
     * final branch stores the number. Both flags are set before startRideRequest so the request
     * runs with them already applied.
     */
    private fun validContractNumber(contractNumber: String) {

        // Exibe indicador de carregamento durante a validação
        dialogLoading.show()

        // Recupera a forma de pagamento atualmente selecionada
        val selectedPayment =
            attendanceService.selectedPayment!!

        // Executa a validação do contrato através do serviço de solicitação
        solicitationService.validContractNumber(
            this,                           // Contexto atual
            contractNumber,                 // Número informado pelo usuário
            selectedPayment.cdFormaPagamento // Código da forma de pagamento
        ) { returned ->

            // Oculta o indicador de carregamento
            dialogLoading.hide()

            // Reinicia variável responsável pelo contrato selecionado
            setSelectedContract("")

            // Caso a validação falhe
            if (!returned.success) {

                // Exibe mensagem retornada pelo serviço
                Toast.makeText(
                    this@MainActivity,
                    returned.message,
                    Toast.LENGTH_SHORT
                ).show()

            } else if (returned.data == "1") {

                // Caso o retorno seja "1", redireciona o usuário
                // para seleção de classificadores
                openClassificatorsPage(
                    contractNumber
                )

            } else {

                // Define o contrato como válido
                setSelectedContract(
                    contractNumber
                )

                // Ignora validação de classificadores nesta etapa
                setVerifyClassificator(false)

                // Ignora validação de duplicidade nesta etapa
                setVerifyDuplicity(false)

                // Inicia a solicitação da corrida
                startRideRequest()
            }
        }
    }

    /**
     * The contract number goes into the selectedContract field directly, not through
     * setSelectedContract, because validContractNumber has just reset that value to "". The result
     * comes back under request code 22, so that code must match the handler that reads it.
     */
    private fun openClassificatorsPage(contractNumber: String) {

        // Armazena temporariamente o número do contrato informado
        selectedContract = contractNumber

        // Abre a Activity responsável pela seleção de classificadores
        startActivityForResult(
            Intent(
                this,
                ClassificatorsActivity::class.java
            ),
            22
        )
    }
}
