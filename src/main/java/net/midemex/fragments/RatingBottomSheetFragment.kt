/*
 * Shows a bottom sheet that rates a ride one rating type at a time, fetching the rating options
 * from a web service and posting the chosen levels, notes and texts back. getOptions fetches items
 * that setRatingData groups into one RatingModel per type, with levels and their notes, and
 * setupPopUp then seeds per-type state and, when ride details are given, earlier ratings, answers
 * and texts. The maps rating, selectFields, answers and avaliationText are keyed by type letter
 * and shared by every step, while currentIndex and currentType say which type is on screen.
 * updateUI, checkStarts, checkRatingName and checkRatingNotes redraw that type, and the send
 * button steps to the next type until the last, where sendToWS posts everything and on success
 * runs the callback and dismisses.
 */
package net.midemex.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pkmmte.view.CircularImageView
import com.squareup.picasso.Picasso

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.ItemRatingModel
import net.midemex.model.RatingLevelModel
import net.midemex.model.RatingModel
import net.midemex.model.RatingNotes
import net.midemex.model.RideDetailModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RatingBottomSheetFragment(): BottomSheetDialogFragment (){

    private lateinit var activity: Activity
    /**
     * Read from the arguments on each access, so it still holds after the sheet is re-created;
     * requireArguments throws if the sheet was built without arguments.
     */
    private val idRide: Int get() = requireArguments().getInt("idRide")
    private val objectDetails: RideDetailModel? get() = requireArguments().getSerializable("objectDetails") as RideDetailModel?
    // A function can't be saved with the fragment's state, so a sheet the FragmentManager
    // re-created (after a rotation or a restore) calls back no one.
    private var callback: () -> Unit = {}

    // The FragmentManager re-creates a fragment with no arguments to its constructor, so the ride
    // goes in the arguments, and the activity is taken at each attach.
    constructor(activity: Activity, idRide: Int, objectDetails: RideDetailModel?, callback: () -> Unit) : this() {
        arguments = Bundle().apply { putInt("idRide", idRide); putSerializable("objectDetails", objectDetails) }
        this.callback = callback
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept for configService, the toasts and the button colours; any use before the first
        // attach fails on the uninitialized lateinit.
        activity = requireActivity()
    }

    private lateinit var currentView: View
    private lateinit var dataManager: DataManager

    private var mObjectDetails: RideDetailModel? = null

    private var showCommentary: Boolean = false

    /**
     * Raw items from the options call, in server order; setRatingData groups them.
     */
    private var arrayRating: ArrayList<ItemRatingModel> =  ArrayList()
    /**
     * Position in ratingDataMaster of the type on screen; only sendRating moves it, one step at a
     * time.
     */
    var currentIndex: Int = 0
    var ratingData: ArrayList<RatingModel> = ArrayList()
    /**
     * setRatingData points this at the same list object as ratingData, so both names see the same
     * entries.
     */
    var ratingDataMaster: ArrayList<RatingModel> = ArrayList()
    /**
     * Photo URL of the first item that has a non-empty one; while empty, no photo is loaded.
     */
    var driverUrl: String = ""
    var lastType: String = ""
    /**
     * -1 means the server returned no such type, and it is then sent as empty; setupPopUp sets 0,
     * meaning no star chosen, for each returned type, and 1 and up is the chosen level number.
     */
    var rating: MutableMap<String, Int> = mutableMapOf(Pair("C", -1), Pair ("M", -1), Pair("V", -1))
    private var currentType: String = "C"

    private var arrayStars: ArrayList<ImageButton> = ArrayList()
    private var arrayButtons: ArrayList<Button> = ArrayList()

    /**
     * Per type, one slot per option button holding the chosen note id as text, or empty when not
     * chosen; sendToWS joins the non-empty ones.
     */
    private var selectFields: MutableMap<String, ArrayList<String>> = mutableMapOf(
        "C" to ArrayList<String>(),
        "M" to ArrayList<String>(),
        "V" to ArrayList<String>()
    )
    /**
     * Typed commentary per type, saved from the text field when the user moves on.
     */
    private var avaliationText: MutableMap<String, String> = mutableMapOf(Pair("C", "") ,Pair("M", "") ,Pair("V", ""))
    /**
     * Earlier answer text per type from the ride details; a note is shown selected when its name
     * occurs in it.
     */
    private var answers: MutableMap<String, String> = mutableMapOf(Pair("C", "") ,Pair("M", "") ,Pair("V", ""))

    val configService: ConfigService get() = (activity.application as MvpApp).configService

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View? {
        val view = inflater.inflate(R.layout.bottom_sheet_layout, container, false)
        currentView = view
        val app = activity.application as MvpApp
        // Assigned before getRatingOptions runs, since the options request reads the login from
        // it.
        dataManager = app.dataManager

        view.findViewById<TextView>(R.id.close_sheet).setOnClickListener { dismiss() }

        getRatingOptions(idRide)

        return view
    }

    private fun getRatingOptions(idRide: Int){

        val view = currentView
        mObjectDetails = objectDetails

        arrayStars.add(view.findViewById(R.id.ratingStart1))
        arrayStars.add(view.findViewById(R.id.ratingStart2))
        arrayStars.add(view.findViewById(R.id.ratingStart3))
        arrayStars.add(view.findViewById(R.id.ratingStart4))
        arrayStars.add(view.findViewById(R.id.ratingStart5))

        arrayButtons.add(view.findViewById(R.id.ratingOption1))
        arrayButtons.add(view.findViewById(R.id.ratingOption2))
        arrayButtons.add(view.findViewById(R.id.ratingOption3))
        arrayButtons.add(view.findViewById(R.id.ratingOption4))
        arrayButtons.add(view.findViewById(R.id.ratingOption5))
        arrayButtons.add(view.findViewById(R.id.ratingOption6))

        // Stars stay hidden until setupPopUp knows how many levels the types have.
        arrayStars.forEachIndexed { i, button ->
            button.visibility = View.INVISIBLE
            button.setOnClickListener {
                // The star at index i picks level i+1 for the shown type, e.g. the third star
                // stores 3, and checkStarts redraws the stars and that level's notes.
                rating[currentType] = i+1
                checkStarts()
            }
        }

        arrayButtons.forEachIndexed { i, button ->
            button.setOnClickListener {
                tapButton(i, button)
            }
        }

        // getOptions only enqueues the request; Retrofit on Android delivers the callbacks on the
        // main thread, where setRatingData touches the views.
        doAsync {
            //get data
            uiThread { }
            getOptions(idRide)
        }

        // The same button moves on to the next type and, on the last type, submits.
        view.findViewById<Button>(R.id.sendRating).setOnClickListener {
            sendRating(idRide)
        }

    }

    private fun getOptions(idRide: Int){

        val login = dataManager.getDataLoginModel()
        // Used when the config has no such entry; the scheme is stripped below so only the text
        // after it is sent.
        val dsDNS  = configService.getConfigWithName("link_perfil") ?: "https://portal.example"
        val context = activity.applicationContext
        val locale = Utils.getCurrentLocale(context).language

        val bodyPost: Map<String, Any> = mapOf(
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp,
            "cdCorrida" to idRide,
            "cdTipoOrigem" to "6",
            "cdPessoaCliente" to login.pessoaCliente,
            "dsDNS" to dsDNS.replace("https://", "").replace("http://",""),
            "cdPaisTraducao" to Utils.getCountryCode(locale.toString())
        )

        val requestGeneric = GenericModel().getItemAvaliacao(bodyPost)
        val callRequestWS = RetrofitGenerator.getBaseInterfaceApi().requestWS(requestGeneric)
        callRequestWS.enqueue(object: Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                // A failed request is only logged, so the sheet stays with its stars hidden and no
                // options.
                if (t.message != null)
                    Log.e("sendLogin", t.message.toString())
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                val body = response.body()
                // A response without a body, such as one with an error status, is ignored.
                if (body != null){
                    arrayRating = body.body.getItemRatingResponse.getItemRatingResult
                    setRatingData()
                }
            }

        })

    }

    /**
     * Groups the items into one RatingModel per run of equal tpAvaliacao, expecting items ordered
     * by type and then by level, with level numbers counting up from 1. Example: items (C,1,a),
     * (C,1,b), (C,2,c), (M,1,d) give C with level 1 holding notes a and b and level 2 holding c,
     * then M with level 1 holding d. A type that appears again after another type starts a second
     * entry.
     */
    private fun setRatingData(){

        var i = 0
        arrayRating.forEach {
            val type = it.tpAvaliacao
            val tipoAvaliacaoNivel = it.cdTipoAvaliacaoNivel

            if (it.stComentarioAvaliacao != "" && it.stComentarioAvaliacao != null)
                showCommentary = true

            if(driverUrl == "" && it.dsMotoristaFotoURL != "" && it.dsMotoristaFotoURL != null)
                driverUrl = it.dsMotoristaFotoURL

            // i counts the entries made so far, so i-1 below is the entry for this item's type.
            if (i == 0 || type != lastType){
                lastType = type
                ratingData.add(RatingModel(type))
                i++
            }

            val currentModel = i -1

            // A level is added only when the item's level number exceeds the levels held, so the
            // first item of each level supplies its name and question.
            if (ratingData.size > currentModel && ratingData[currentModel].levels.size < tipoAvaliacaoNivel ) {
                ratingData[currentModel].levels.add(RatingLevelModel(it.dsTipoAvaliacaoNivel, it.dsPergunta))
            }

            val noteId = it.cdTipoAvaliacaoItem
            val noteName = if(it.dsTipoAvaliacaoItem !=null)
                it.dsTipoAvaliacaoItem
            else
                ""

            // Items with no item name add no note, so a level can exist without notes.
            if (noteName != "")
                ratingData[currentModel].levels[tipoAvaliacaoNivel - 1].notes.add(RatingNotes(noteId, noteName))

        }
        ratingDataMaster = ratingData
        setupPopUp()

    }

    private fun setupPopUp() {

        ratingDataMaster.forEach {
            val key = it.type
            // One empty slot per option button, so every level's notes have one. The slots are
            // later written by button index, and an empty slot means "not selected".
            arrayButtons.forEach { _ ->
                selectFields[key]!!.add("")
            }
            // 0 marks the type as returned but not yet rated, and the -1 check in sendToWS then
            // sends it as 0.
            rating[key] = 0
            // The stars shown match the largest level count of any type, e.g. five when C has
            // three levels and M has five.
            it.levels.forEachIndexed { i, _ ->
                arrayStars[i].visibility = View.VISIBLE
            }
        }

        // The commentary field is shown only if some item had a non-empty comment flag.
        if(!showCommentary){
            val textView: EditText = currentView.findViewById(R.id.textRating)
            textView.visibility = View.GONE
        }

        if(mObjectDetails == null)
            updateUI()
        else{
            //rating
            if(mObjectDetails!!.nrAvaliacao != null && mObjectDetails!!.nrAvaliacao != "" && mObjectDetails!!.nrAvaliacao != "0")
                // An empty or "0" stored rating leaves the type at its current value, so it counts
                // as not rated; any other text must parse as an integer.
                rating["C"] = mObjectDetails!!.nrAvaliacao.toInt()
            if(mObjectDetails!!.nrAvaliacaoM != null && mObjectDetails!!.nrAvaliacaoM != "" && mObjectDetails!!.nrAvaliacaoM != "0")
                rating["M"] = mObjectDetails!!.nrAvaliacaoM.toInt()
            if(mObjectDetails!!.nrAvaliacaoV != null && mObjectDetails!!.nrAvaliacaoV != "" && mObjectDetails!!.nrAvaliacaoV != "0")
                rating["V"] = mObjectDetails!!.nrAvaliacaoV.toInt()

            //answers
            answers["C"] = mObjectDetails?.dsAvaliacaoResposta ?: ""
            answers["M"] = mObjectDetails?.dsAvaliacaoRespostaM ?: ""
            answers["V"] = mObjectDetails?.dsAvaliacaoRespostaV ?: ""

            //avaliation text
            avaliationText["C"] = mObjectDetails?.dsAvaliacao ?: ""
            avaliationText["M"] = mObjectDetails?.dsAvaliacaoM ?: ""
            avaliationText["V"] = mObjectDetails?.dsAvaliacaoV ?: ""

            updateUI()
        }

    }

    /**
     * Redraws the sheet for the type at currentIndex: it sets currentType, which all later taps
     * and redraws key on, then the stars and notes, the saved text, the photo and a title chosen
     * by type letter, with the ride title for C or any other letter.
     */
    private fun updateUI() {

        // The server may have returned no rating types at all.
        if (ratingDataMaster.isEmpty()) return
        val i = currentIndex
        val view = currentView
        var title = view.resources.getString(R.string.race_rating)

        currentType = ratingDataMaster[i].type

        when(ratingDataMaster[i].type){
            "M" -> title = view.resources.getString(R.string.driver_rating)
            "V" -> title = view.resources.getString(R.string.vehicle_rating)
        }

        // Runs after currentType is set, since it reads the rating and notes of that type.
        checkStarts()

        //Avaliation
        view.findViewById<EditText>(R.id.textRating).setText(avaliationText[currentType])

        //DriverImage
        if (driverUrl != ""){
            Picasso.get()
                .load(driverUrl)
                .placeholder(R.drawable.icon_profile2)
                .resize(350, 350)
                .centerInside()
                .into(currentView.findViewById<CircularImageView>(R.id.ratingImage))
        }

        //TitleText
        currentView.findViewById<TextView>(R.id.title_sheet).text = title

    }

    /**
     * Fills stars up to the rating: with rating 3, indexes 0 to 2 get the filled icon and 3 and 4
     * the outline. Expects exactly five stars.
     */
    private fun checkStarts() {

        val currentRating: Int = rating[currentType] ?: 0
        for(x in 0..4){
            val drawableId: Int = when {
                x < currentRating -> {
                    R.drawable.ic_star_black_24dp
                } else -> {
                    R.drawable.ic_star_border_black_24dp
                }
            }
            arrayStars[x].setImageResource(drawableId)
        }

        // All note buttons are hidden first; checkRatingNotes shows just those of the chosen
        // level, so with rating 0 none are shown.
        arrayButtons.forEach {
            it.visibility = View.INVISIBLE
        }
        // The notes shown are those of the level now chosen, so none of another level stays
        // selected; checkRatingNotes marks the ones the stored answer names.
        selectFields[currentType]!!.fill("")

        checkRatingName()
        checkRatingNotes()

    }

    /**
     * Shows the chosen level's name and question; with rating 0, the texts already on screen stay.
     */
    private fun checkRatingName() {

        // Update text name
        val currentRating = rating[currentType] ?: 0
        if (currentRating == 0) return
        val i = currentRating - 1
        val model = ratingDataMaster[currentIndex]
        if (model.levels.size > i) {
            currentView.findViewById<TextView>(R.id.ratingNote).text = model.levels[i].name
            currentView.findViewById<TextView>(R.id.ratingQuestion).text = model.levels[i].question
        }

    }

    /**
     * Shows one button per note of the chosen level, in note order, and marks a note selected when
     * its name occurs anywhere in the stored answer, e.g. the answer Clean,Polite selects notes
     * named Clean and Polite. Expects no more than six notes per level.
     */
    private fun checkRatingNotes() {

        val currentRating = rating[currentType] ?: 0
        if (currentRating == 0) return
        val r = currentRating - 1
        val model = ratingDataMaster[currentIndex]
        if (model.levels.size > r) {
            model.levels[r].notes.forEachIndexed { i, note ->
                val currentBtn = arrayButtons[i]
                currentBtn.visibility = View.VISIBLE
                currentBtn.text = note.name
                if (answers[currentType] != "") {
                    if (answers[currentType]!!.indexOf(note.name, 0) > -1) {
                        buttonSelect(currentBtn)
                        selectFields[currentType]!![i] = note.id.toString()
                    } else {
                        buttonUnselect(currentBtn)
                    }
                } else {
                    buttonUnselect(currentBtn)
                }
            }
        }

    }

    /**
     * Toggles a note by its button tag: a tag of "0" selects it and stores the note's id in the
     * slot with the button's index, any other tag clears that slot. Clicks reach only visible
     * buttons, which exist only for a chosen level, so r is then at least 0.
     */
    private fun tapButton(index: Int, button: Button) {

        val r = (rating[currentType] ?: 0) - 1
        val model = ratingDataMaster[currentIndex]
        if (model.levels.size > r) {

            if(button.tag == "0") {
                val note = model.levels[r].notes[index]
                selectFields[currentType]!![index] = note.id.toString()
                buttonSelect(button)
            }else{
                selectFields[currentType]!![index] = ""
                buttonUnselect(button)
            }

        }

    }

    private fun buttonSelect(button: Button){

        // The tag holds the selection state that tapButton reads.
        button.tag = "1"
        button.setBackgroundResource(R.drawable.button_rounded)
        button.setTextColor(ContextCompat.getColor(activity, R.color.textPrimaryColor))

    }

    private fun buttonUnselect(button: Button){

        button.tag = "0"
        button.setBackgroundResource(R.drawable.button_rounded_outline)
        button.setTextColor(ContextCompat.getColor(activity, R.color.quantum_grey500))

    }

    /**
     * Saves the typed text for the shown type, then either shows the next type or, on the last
     * one, posts all types.
     */
    private fun sendRating(ride: Int){

        // Until the options have come (or when none came) there is no type to step through or send.
        if (ratingDataMaster.isEmpty()) return
        val textView: EditText = currentView.findViewById(R.id.textRating)
        avaliationText[currentType] = textView.text.toString()
        if( currentIndex != ratingDataMaster.size - 1 ) {
            currentIndex += 1
            updateUI()
        }
        else
            sendToWS(ride)

    }

    private fun sendToWS(ride: Int){

        // Slots hold ids in button order, e.g. 12, empty, 7, empty, empty, empty gives "12,7,"; a
        // type with nothing chosen sends an empty string.
        var noteIds = mutableMapOf(Pair("C", "") ,Pair("M", "") ,Pair("V", ""))

        // Join the selected note ids of each type, comma-terminated
        selectFields.forEach{(key, notes) ->
            notes.forEach {
                if (it != "") {
                    noteIds[key] += it + ","
                }
            }
        }

        val login = dataManager.getDataLoginModel()
        val context = activity.applicationContext
        val locale = Utils.getCurrentLocale(context).language

        val bodyPost: Map<String, Any?> = mapOf(
            "cdCorrida" to ride,
            "cdTipoOrigem" to "6",
            "dsUsuario" to login.email,
            "cdPessoaCliente" to login.pessoaCliente,

            "cdTipoAvaliacaoNivel" to (if(rating["C"]!! > -1) rating["C"]!! else ""),
            "dsAvaliacaoItem" to noteIds["C"],
            "cdTipoAvaliacaoNivelM" to (if(rating["M"]!! > -1) rating["M"]!! else ""),
            "dsAvaliacaoItemM" to noteIds["M"],
            "cdTipoAvaliacaoNivelV" to (if(rating["V"]!! > -1) rating["V"]!! else ""),
            "dsAvaliacaoItemV" to noteIds["V"],
            "nrChamado" to "",
            "dsAvaliacao" to avaliationText["C"],
            "dsAvaliacaoM" to avaliationText["M"],
            "dsAvaliacaoV" to avaliationText["V"],
            "cdPaisTraducao" to Utils.getCountryCode(locale.toString())
        )

        val requestGeneric = GenericModel().registraCorridaItemAvaliacao(bodyPost)
        val callRequestWS = RetrofitGenerator.getBaseInterfaceApi().requestWS(requestGeneric)
        callRequestWS.enqueue(object: Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                if (t.message != null)
                    Log.e("sendLogin", t.message.toString())
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                val body = response.body()
                if (body != null){
                    val result = body.body.registerRatingResponse.registerRatingResult
                    // Status "0" is a refusal: the server's message is shown and the sheet stays
                    // open for another try.
                    if(result.status == "0")
                        Toast.makeText(activity, result.msg, Toast.LENGTH_SHORT).show()
                    else {
                        Toast.makeText(activity, currentView.resources.getString(R.string.rating_success), Toast.LENGTH_SHORT).show()
                        // The callback runs only on success, and before the sheet is dismissed.
                        callback()
                        dismiss()
                    }
                }

            }

        })

    }
}
