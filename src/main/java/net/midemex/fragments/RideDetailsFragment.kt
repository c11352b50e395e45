/*
 * Shows one ride's details: it fetches them from a web service, fills the layout, and offers
 * cancel and rating actions. onCreate starts getRideDetails, which builds a request from the
 * logged-in user, the app configuration and the ride, then hands a successful result to
 * setDetails. setDetails keeps the result in details, so onViewCreated can fill a view that is
 * created later. It fills the text fields and driver data, up to five classifier rows whose views
 * are found by name at runtime, and the rating blocs through setRatingBlocData. A confirmed cancel
 * finishes the host activity with a result; a new rating, or the re-rating sheet, reloads the
 * details.
 */
package net.midemex.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.pkmmte.view.CircularImageView
import com.squareup.picasso.Picasso
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.components.ComponentRatingBloc
import net.midemex.model.GenericModel
import net.midemex.model.RideDetailModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.cancel.CancelActivity
import net.midemex.ui.rating.RatingActivity
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RideDetailsFragment () : Fragment(){

    // The ride travels as JSON in the arguments, as it does in the activity's "ride" extra.
    private val ride: RidesModel by lazy { Gson().fromJson(requireArguments().getString("ride"), RidesModel::class.java) }
    /**
     * Read by the request callbacks and all view helpers, so any of them used before onAttach
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var activity: Activity
    /**
     * Read from the arguments on each access rather than cached; it decides in setDetails whether
     * the rating blocs are filled at all.
     */
    private val canRating: Boolean get() = requireArguments().getBoolean("canRating")
    // The last details shown, for the view made after a configuration change.
    private var details: RideDetailModel? = null

    val TAG : String = "TAG_RIDE_DETAILS"

    // The FragmentManager re-creates a fragment with no arguments to its constructor, so the ride
    // and canRating go in the arguments, and the activity is taken at each attach.
    constructor(ride: RidesModel, activity: Activity, canRating: Boolean) : this() {
        arguments = Bundle().apply { putString("ride", Gson().toJson(ride)); putBoolean("canRating", canRating) }
    }

    // A retained fragment meets a new activity after a configuration change.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = requireActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, and the details it loaded, across configuration changes.
        retainInstance = true
        // The loading indicator must be posted to the UI thread. The request itself is only
        // enqueued, so this background block returns at once and the result arrives in the
        // Retrofit callbacks.
        doAsync {
            uiThread {
                Utils.loading(activity)
            }
            this@RideDetailsFragment.getRideDetails()
        }

    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_ride_details, container, false)
        // The ride id goes to CancelActivity, and because the fragment starts it, the outcome
        // comes back to this fragment's onActivityResult under REQUEST_CANCEL_CODE.
        view.findViewById<Button>(R.id.btnCancelRide).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(activity, CancelActivity::class.java)
                intent.putExtra("idRide", ride.cdCorrida)
                startActivityForResult(intent, Constants.REQUEST_CANCEL_CODE)
            }
        })
        return view
    }

    // The view is in the activity by now, where setClassificador looks its views up.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        details?.let { setDetails(it) }
    }

    companion object {
        fun newInstance(ride: RidesModel, activity: Activity, canRating : Boolean): RideDetailsFragment {
            return RideDetailsFragment(ride, activity, canRating)
        }
    }

    /**
     * Collects the user ids from the stored login, the branch from configuration and the ride's id
     * and status, then posts one request. Success shows the data and clears the loading state; a
     * failure or an empty body shows the no-data state instead.
     */
    internal fun getRideDetails(){
        val dataManager = (activity.application as MvpApp).dataManager
        val config = (activity.application as MvpApp).configService
        val login = dataManager.getDataLoginModel()
        val linkPerfil : String? = config.getConfigWithName("link_perfil")
        // Used only when the configuration has no "link_perfil" entry.
        var dsDNS = "https://service.example"
        if(linkPerfil != null){
            dsDNS = linkPerfil
        }
        val stSituacao = ride.stSituacao
        val actualLanguage = Utils.getCurrentLocale(activity.applicationContext).language
        val requestModel = GenericModel().getCorridaDetalhe(mapOf(
            "cdPessoaUsuario" to login.id,
            "cdPessoaCliente" to login.pessoaCliente,
            "cdPessoaAutorizado" to login.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdCorrida" to ride.cdCorrida,
            "cdFilial" to config.cdFilial,
            "dsDNS" to dsDNS.replace("http://","").replace("https://",""),
            "stSituacao" to stSituacao,
            "cdPaisTraducao" to Utils.getCountryCode(actualLanguage.toString())
        )
        )
         RetrofitGenerator.getBaseInterfaceApi()
            .requestWS(requestModel).enqueue(object :
                Callback<GenericResponseEnvelope?> {
                override fun onFailure(call: Call<GenericResponseEnvelope?>, t: Throwable) {
                    Log.e("ERROR", t.stackTrace.contentDeepToString())
                    Utils.noData(activity)
                }
                override fun onResponse(call: Call<GenericResponseEnvelope?>, response: Response<GenericResponseEnvelope?>) {
                    if (response.body() != null) {
                        // A non-null body is assumed to hold the whole nested detail structure;
                        // setDetails runs before loaded so the data is in place when the indicator
                        // clears.
                        val data = response.body()!!.body.rideDetailsResponse.rideDetailsResult
                        this@RideDetailsFragment.setDetails(data)
                        Utils.loaded(activity)
                    }else{
                        // Both an HTTP error with no parsed body and a network failure end in the
                        // same no-data state.
                        Utils.noData(activity)
                    }
                }

            })
    }


    /**
     * Stores the result first, so a call that arrives before the view exists is replayed by
     * onViewCreated instead of being lost. The early return checks one known view as a sign that
     * the layout is inflated.
     */
    private fun setDetails( result : RideDetailModel) {
        details = result
        if(view?.findViewById<TextView>(R.id.rideDateInfo) == null) return

        val rideDateInfo = "# ${result.nrCodCorrida}" + " / ${result.dsDataAtual}"
        requireView().findViewById<TextView>(R.id.rideDateInfo).text = rideDateInfo
        requireView().findViewById<TextView>(R.id.radioName).text =result.dsEstabelecimentoNome
        requireView().findViewById<TextView>(R.id.textCnpj).text =result.nrEstabelecimentoCNPJ
        requireView().findViewById<TextView>(R.id.passengerPhone).text =result.nrTelefone
        requireView().findViewById<TextView>(R.id.passengerName).text =result.dsNomePassageiro
        requireView().findViewById<TextView>(R.id.rideInit).text =result.dsEnderecoOrigem
        requireView().findViewById<TextView>(R.id.rideReference).text =result.dsReferenciaOrigem
        requireView().findViewById<TextView>(R.id.rideDestiny).text =result.dsEnderecoDestino
        requireView().findViewById<TextView>(R.id.rideDate).text =result.dsData
        // The exact text "N/D" in the company field switches to the no-driver label, and every
        // other driver field and the photo are skipped.
        if(result.dsMotoEmpresa == "N/D"){
            requireView().findViewById<TextView>(R.id.noDriver).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.driverData).visibility = View.GONE
        }else{
            requireView().findViewById<TextView>(R.id.noDriver).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.driverData).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.driverCompany).text =result.dsMotoEmpresa
            requireView().findViewById<TextView>(R.id.driverPrefix).text =result.dsMotoPrefixo
            requireView().findViewById<TextView>(R.id.driverName).text =result.dsMotoNome
            requireView().findViewById<TextView>(R.id.driverPhone).text =result.dsMotoTelefone
            requireView().findViewById<TextView>(R.id.driverCarModel).text =result.dsMotoVeiculoModelo
            requireView().findViewById<TextView>(R.id.driverPlate).text =result.dsMotoVeiculoPlaca
            val url = result.dsURLFotoMoto

            val myImage = requireView().findViewById<CircularImageView>(R.id.driverImage)
            // The photo is scaled to fit 350 by 350 pixels, with the placeholder shown while it
            // loads or if it fails.
            Picasso.get()
                .load(url)
                .placeholder(R.drawable.icon_profile2)
                .resize(350, 350)
                .centerInside()
                .into(myImage)
        }
        requireView().findViewById<TextView>(R.id.paymentForm).text =result.dsFormaPagamento
        requireView().findViewById<TextView>(R.id.paymentValue).text =result.vlCorrida
        // Rows 1 to 5 use fields dsClassificadorN, dsClassificadorNL (the label) and
        // dsClassificadorNE (the extra value), read by name, so the model must declare all fifteen
        // or getDeclaredField throws. A row whose main value is empty stays as the layout left it.
        var i = 1
        while (i <= 5 ){
            val dsClassificador = getFieldValue(result, "dsClassificador${i}")
            var dsClassificadorL = ""
            if(dsClassificador != ""){
                dsClassificadorL = getFieldValue(result, "dsClassificador${i}L")
                setClassificador("classificador${i}",true,"")
                setClassificador("classificador${i}Campo", false,dsClassificadorL + ":")
                setClassificador("classificador${i}Valor", false,dsClassificador)
            }
            // The extra value is checked on its own; if the main value is empty but the extra is
            // not, the label stays "" and the caption reads just " extra:".
            val dsClassificadorE = getFieldValue(result, "dsClassificador${i}E")
            if(dsClassificadorE != ""){
                setClassificador("classificador${i}Extra",true,"")
                setClassificador("classificador${i}CampoExtra", false,dsClassificadorL + " extra:")
                setClassificador("classificador${i}ValorExtra", false,dsClassificadorE)
            }
            i++
        }
        // Each of the three blocs is filled only when its score is present and not "0". The
        // new-rating prompt is shown only when none of them were, so a ride with a score of 4 for
        // the driver alone hides the prompt. With canRating false, the blocs and the prompt keep
        // their layout visibility.
        if(canRating) {
            var showRating = false
            if(result.nrAvaliacao != null && result.nrAvaliacao != "0"){
                val blocRating: ComponentRatingBloc = requireView().findViewById(R.id.blocRatingC)
                val title = activity.resources.getString(R.string.race_rating)
                setRatingBlocData(result, blocRating, title,"C")
                showRating = true
            }
            if(result.nrAvaliacaoM != null && result.nrAvaliacaoM != "0"){
                val blocRating: ComponentRatingBloc = requireView().findViewById(R.id.blocRatingM)
                val title = activity.resources.getString(R.string.driver_rating)
                setRatingBlocData(result, blocRating, title,"M")
                showRating = true
            }
            if(result.nrAvaliacaoV != null && result.nrAvaliacaoV != "0"){
                val blocRating: ComponentRatingBloc = requireView().findViewById(R.id.blocRatingV)
                val title = activity.resources.getString(R.string.vehicle_rating)
                setRatingBlocData(result, blocRating, title,"V")
                showRating = true
            }
            requireView().findViewById<LinearLayout>(R.id.newRating).visibility = if(showRating) View.GONE else View.VISIBLE
        }


        // Set whether or not canRating is true. RatingActivity receives both the numeric ride id
        // and the whole detail model, and its result returns under REQUEST_RATING_CODE.
        requireView().findViewById<Button>(R.id.buttonNewRating).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(activity, RatingActivity::class.java)
                intent.putExtra("idRide", result.cdCorrida.toInt())
                intent.putExtra("objectDetails", result)
                startActivityForResult(intent, Constants.REQUEST_RATING_CODE)
            }
        })

        // The cancel button is only ever hidden here, never shown again, so once a load with any
        // other value hides it, it stays hidden for that view.
        if(result.stCancela != "1"){
            requireView().findViewById<Button>(R.id.btnCancelRide).visibility = View.GONE
        }

    }
    /**
     * type selects which group of fields the getters below read: "V" and "M" pick the suffixed
     * fields, and anything else, "C" as called here, picks the unsuffixed ones.
     */
    private fun setRatingBlocData(
        result: RideDetailModel,
        blocRating: ComponentRatingBloc,
        title: String,
        type: String
    ) {
        blocRating.visibility = View.VISIBLE
        blocRating.findViewById<TextView>(R.id.titleBloc).text = title
        blocRating.findViewById<TextView>(R.id.noteBloc).text = getDsTipoAvaliacaoNivel(result,type)
        blocRating.findViewById<TextView>(R.id.answerBloc).text = getDsAvaliacaoResposta(result,type)
        blocRating.findViewById<TextView>(R.id.commentBloc).text = getDsAvaliacao(result,type)
        blocRating.findViewById<TextView>(R.id.questionBloc).text = getDsPergunta(result,type)
        // The re-rate button is shown only when both stPermiteReavaliacao and stAvaliaCorrida are
        // "1"; any other pair hides it.
        if(result.stPermiteReavaliacao == "1"){
            blocRating.findViewById<Button>(R.id.buttonBloc).visibility = View.VISIBLE
            if(result.stAvaliaCorrida != "1"){
                blocRating.findViewById<Button>(R.id.buttonBloc).visibility = View.GONE
            }
        }else{
            blocRating.findViewById<Button>(R.id.buttonBloc).visibility = View.GONE
        }
        // Star k is filled when the score is at least k, so a score of 3 fills stars 1 to 3 and
        // leaves 4 and 5 as borders. A score of 0 or below fills none, and one above 5 fills all.
        val rating = getNrAvaliacao(result,type)
        blocRating.findViewById<ImageButton>(R.id.ratingStart1).setImageResource(
            if (rating > 0)
                R.drawable.ic_star_black_24dp
            else
                R.drawable.ic_star_border_black_24dp
        )
        blocRating.findViewById<ImageButton>(R.id.ratingStart2).setImageResource(
            if (1 < rating)
                R.drawable.ic_star_black_24dp
            else
                R.drawable.ic_star_border_black_24dp
        )
        blocRating.findViewById<ImageButton>(R.id.ratingStart3).setImageResource(
            if (2 < rating)
                R.drawable.ic_star_black_24dp
            else
                R.drawable.ic_star_border_black_24dp
        )
        blocRating.findViewById<ImageButton>(R.id.ratingStart4).setImageResource(
            if (3 < rating)
                R.drawable.ic_star_black_24dp
            else
                R.drawable.ic_star_border_black_24dp
        )
        blocRating.findViewById<ImageButton>(R.id.ratingStart5).setImageResource(
            if (4 < rating)
                R.drawable.ic_star_black_24dp
            else
                R.drawable.ic_star_border_black_24dp
        )
        blocRating.findViewById<Button>(R.id.buttonBloc).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // The callback passed to the sheet reloads the details in the same way onCreate
                // does, so a re-rating made there shows up on this screen.
                val modalBottomSheet = RatingBottomSheetFragment(activity,result.cdCorrida.toInt(),result) {
                    this@RideDetailsFragment.doAsync {
                        uiThread {
                            Utils.loading(activity)
                        }
                        getRideDetails()
                    }
                }
                // The child fragment manager ties the sheet to this fragment, so it goes away with
                // it.
                modalBottomSheet.show(childFragmentManager, modalBottomSheet.tag)
            }
        })

    }

    /**
     * This getter and the three below read the field set chosen by type and turn null into "", so
     * the TextViews never show the text "null".
     */
    private fun getDsTipoAvaliacaoNivel(result: RideDetailModel, type: String): String {
        return when{
            type == "V" -> result.dsTipoAvaliacaoNivelV ?: ""
            type == "M" -> result.dsTipoAvaliacaoNivelM ?: ""
            else -> result.dsTipoAvaliacaoNivel  ?: ""
        }
    }
    private fun getDsAvaliacaoResposta(result: RideDetailModel, type: String): String {
        return when{
            type == "V" -> result.dsAvaliacaoRespostaV  ?: ""
            type == "M" -> result.dsAvaliacaoRespostaM ?: ""
            else -> result.dsAvaliacaoResposta  ?: ""
        }
    }
    private fun getDsAvaliacao(result: RideDetailModel, type: String): String {
        return when{
            type == "V" -> result.dsAvaliacaoV  ?: ""
            type == "M" -> result.dsAvaliacaoM ?: ""
            else -> result.dsAvaliacao  ?: ""
        }
    }
    private fun getDsPergunta(result: RideDetailModel, type: String): String {
        return when{
            type == "V" -> result.dsPerguntaV  ?: ""
            type == "M" -> result.dsPerguntaM ?: ""
            else -> result.dsPergunta  ?: ""
        }
    }
    /**
     * A null score counts as 0. A score that is not an integer string makes toInt throw
     * NumberFormatException.
     */
    private fun getNrAvaliacao(result: RideDetailModel, type: String): Int {
        return when{
            type == "V" -> result.nrAvaliacaoV?.toInt() ?: 0
            type == "M" -> result.nrAvaliacaoM?.toInt() ?: 0
            else -> result.nrAvaliacao?.toInt() ?: 0
        }
    }

    // Reads a model field by name through reflection; null becomes ""
    private fun getFieldValue (r : RideDetailModel, fieldName: String) : String{
        // getDeclaredField looks only at fields declared on the model's own class, not inherited
        // ones, and throws NoSuchFieldException for a name that is missing.
        val field = r.javaClass.getDeclaredField(fieldName)
        field.setAccessible(true)
        return if (field.get(r) != null) field.get(r).toString() else ""
    }

    /**
     * With setVisible true the id must name a LinearLayout, which is shown, and text is ignored.
     * Otherwise it must name a TextView, whose text is set. The lookup goes through the activity,
     * so the fragment's view must already be attached there.
     */
    fun setClassificador(field:String,setVisible: Boolean ,text: String){
        val item = getItemId(field)
        if(setVisible){
            val view: LinearLayout = activity.findViewById(item)
            view.visibility = View.VISIBLE
        }else{
            val view: TextView = activity.findViewById(item)
            view.text = text
        }

    }

    // Resolves a view id from its resource name
    private fun getItemId( label: String) : Int {
        // getIdentifier returns 0 for a name that has no id, and then the view lookup in
        // setClassificador finds nothing.
        return  activity.resources.getIdentifier(label, "id", activity.packageName)
    }


    /**
     * A cancel confirmed by CancelActivity tells the caller to refresh its menu and closes the
     * host activity. A completed rating reloads the details, with the loading indicator, in place.
     * Other request codes and results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.REQUEST_CANCEL_CODE && resultCode == Constants.RESULT_CANCEL_CODE) {
            val backIntent = Intent()
            backIntent.putExtra("updateMenu", true)
            activity.setResult(Constants.RESULT_SCHEDULED_CODE, backIntent)
            activity.finish()
        }
        if (requestCode == Constants.REQUEST_RATING_CODE && resultCode == Constants.RESULT_RATING_CODE){
            doAsync {
                uiThread {
                    Utils.loading(activity)
                }
                getRideDetails()
            }
        }
    }

}
