/*
 * Runs a ride rating screen that spans several pages. It fetches a ride's rating items from a web
 * service and groups them by evaluation type into pages. On each page the user picks a star level
 * and note buttons, and the last page sends everything back. getRatingOptions must run first,
 * because it sets mActivity and fills the star and button lists that every later method indexes.
 * The response flows through setRatingData, which builds the pages, then setupPopUp, which seeds
 * per-type state, and then updateUI. Star taps, note taps and the send button all change the maps
 * keyed by type code, along with currentIndex, and checkStarts redraws from them.
 */
package net.midemex.ui.rating

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.pkmmte.view.CircularImageView
import com.squareup.picasso.Picasso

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
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Constants
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps all screen state in fields, so one instance serves one activity and one ride. The layout
 * must provide five star buttons and six note buttons.
 */
class RatingPresenter<V : RatingMvpView>(dataManager: DataManager, val configService: ConfigService) : BasePresenter<V>(dataManager), RatingMvpPresenter<V>{

    val TAG = "TAG_RATING_PRESENTER"
    /**
     * Only a placeholder until getRatingOptions replaces it with the real activity. Every view
     * lookup depends on that replacement.
     */
    private var mActivity: Activity = RatingActivity()
    private var mObjectDetails: RideDetailModel? = null

    private var arrayRating = arrayListOf<ItemRatingModel>()

    var ratingData = arrayListOf<RatingModel>()
    var ratingDataMaster = arrayListOf<RatingModel>()

    private var showCommentary = false
    var driverUrl = ""
    var lastType = ""
    var currentIndex = 0
    /**
     * Per type: -1 means the type has no items, 0 means it is offered but no star is chosen, and 1
     * to 5 is the chosen level.
     */
    var rating = mutableMapOf("C" to -1, "M" to -1, "V" to -1)
    private var currentType = "C"
    private var arrayStars = arrayListOf<ImageButton>()
    private var arrayButtons = arrayListOf<Button>()
    /**
     * Per type, one slot per note button position, holding either the chosen note id or "".
     */
    private var selectFields = mutableMapOf("C" to arrayListOf<String>(), "M" to arrayListOf<String>(), "V" to arrayListOf<String>())
    private var avaliationText = mutableMapOf("C" to "", "M" to "", "V" to "")
    /**
     * Previously saved answer text per type, taken from the ride details. checkRatingNotes uses it
     * to preselect notes by name.
     */
    private var answers = mutableMapOf("C" to "", "M" to "", "V" to "")

    override fun getRatingOptions(activity: Activity, idRide: Int, objectDetails: RideDetailModel?) {
        mActivity = activity
        mObjectDetails = objectDetails

        arrayStars.add(mActivity.findViewById(R.id.ratingStart1))
        arrayStars.add(mActivity.findViewById(R.id.ratingStart2))
        arrayStars.add(mActivity.findViewById(R.id.ratingStart3))
        arrayStars.add(mActivity.findViewById(R.id.ratingStart4))
        arrayStars.add(mActivity.findViewById(R.id.ratingStart5))

        arrayButtons.add(mActivity.findViewById(R.id.ratingOption1))
        arrayButtons.add(mActivity.findViewById(R.id.ratingOption2))
        arrayButtons.add(mActivity.findViewById(R.id.ratingOption3))
        arrayButtons.add(mActivity.findViewById(R.id.ratingOption4))
        arrayButtons.add(mActivity.findViewById(R.id.ratingOption5))
        arrayButtons.add(mActivity.findViewById(R.id.ratingOption6))

        // Stars start hidden until setupPopUp knows how many levels exist.
        var i = 0
        arrayStars.forEach {
            it.visibility = View.INVISIBLE
            // Copies the index into a val so each listener keeps its own position. For example,
            // the third star (index 2) stores level 3.
            val star = i
            it.setOnClickListener {
                rating[currentType] = (star )+1
                // Another level shows other notes, so the notes chosen so far are dropped.
                selectFields[currentType]!!.fill("")
                checkStarts()
            }
            i++
        }

        var u = 0
        arrayButtons.forEach { button ->
            val position = u
            button.setOnClickListener {
                tapButton(position, button)
            }
            u += 1
        }

        // The request is only enqueued from the background block; the empty uiThread block does
        // nothing.
        doAsync {
            uiThread {

            }
            getOptions(idRide)
        }

        mActivity.findViewById<Button>(R.id.sendRating).setOnClickListener{ sendRating(idRide ) }
    }

    private fun getOptions(idRide: Int?){

        val dataLogin = dataManager.getDataLoginModel()
        var dsDNS = configService.getConfigWithName("link_perfil")

        // Used when the config has no link_perfil entry.
        if(dsDNS == null){
            dsDNS = "https://portal.example"
        }
        val appCtx = mActivity.applicationContext
        val lang  = Utils.getCurrentLocale(appCtx).language

        val parameters = mapOf("cdFilial" to configService.getCdFilial(),
                "cdApp" to configService.getCdApp(),
                "cdCorrida" to idRide,
                "cdTipoOrigem" to "6",
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "dsDNS" to dsDNS.replace("https://", "").replace("http://", ""),
                "cdPaisTraducao" to Utils.getCountryCode(lang))
        var envelope = GenericModel().getItemAvaliacao(parameters)

        RetrofitGenerator.getBaseInterfaceApi()
                .requestWS(envelope)!!.enqueue(object : Callback<GenericResponseEnvelope> {
                    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {

                        // A failed request is only logged, so the stars stay hidden and no page is
                        // drawn.
                        if (null != t.message) {
                            Log.e("sendLogin", t.message.toString())
                        }
                    }
                    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                        val data = response.body()
                        if(data!=null){
                            // A null body is ignored. Otherwise the items replace arrayRating and
                            // the pages are rebuilt from them.
                            arrayRating = data.body.getItemRatingResponse.getItemRatingResult
                            setRatingData()
                        }
                    }
                })
    }

    /**
     * Walks the items in server order and turns consecutive runs of the same tpAvaliacao into one
     * RatingModel each. Every item adds a level and/or a note to the current run.
     */
    private fun setRatingData(){

        var index = 0
        for(item in arrayRating){
            val type = item.tpAvaliacao
            val level = item.cdTipoAvaliacaoNivel
            // Any single item with a comment is enough to keep the comment field visible.
            if(item.stComentarioAvaliacao != "" && item.stComentarioAvaliacao != null){
                showCommentary = true
            }
            if(driverUrl == "" && item.dsMotoristaFotoURL != "" && item.dsMotoristaFotoURL != null){
                driverUrl = item.dsMotoristaFotoURL
            }
            // index counts the groups, so index-1 is the group being filled. A type that reappears
            // after another type starts a new group.
            if(index == 0 || type != lastType){
                lastType = type
                ratingData.add(RatingModel(type))
                index += 1
            }
            // A level is added only while the group has fewer levels than the item's level number.
            // For example, items with levels 1, 1, 2 leave two levels, so levels must arrive in
            // ascending order.
            if(ratingData.size > index-1 && ratingData[index-1].levels.size < level){
                ratingData[index-1].levels.add(RatingLevelModel(item.dsTipoAvaliacaoNivel, item.dsPergunta))
            }
            val idNote = item.cdTipoAvaliacaoItem
            val note = item.dsTipoAvaliacaoItem
            // Adds the note only when it is non-null and non-empty, under the level with the same
            // number.
            if(note?:"" != ""){
                ratingData[index-1].levels[level-1].notes.add(RatingNotes(idNote, note.toString()))
            }
        }
        // Both names point to the same list, not a copy.
        ratingDataMaster = ratingData
        setupPopUp()
    }

    private fun setupPopUp(){
        for(r in ratingDataMaster){
            val type = r.type
            // Each type gets one empty slot per note button, since any level may show up to six
            // notes. tapButton and checkRatingNotes write note ids into these slots by button
            // position.
            arrayButtons.forEach {
                selectFields[type]!!.add("")
            }
            // Types present in the items move from -1 to 0. Absent types stay -1, and sendToWS
            // later sends them as "".
            rating[type] = 0
            var i = 0
            // Reveals one star per level. Stars are never hidden here, so the most levels of any
            // type decides how many show.
            for(n in r.levels){
                arrayStars[i].visibility = View.VISIBLE
                i++
            }
        }
        if(!showCommentary){
            mActivity.findViewById<EditText>(R.id.textRating).visibility = View.GONE
        }
        if(mObjectDetails != null){
            // A stored value other than null, "" or "0" becomes the starting level for that type.
            if(mObjectDetails?.nrAvaliacao != null && mObjectDetails?.nrAvaliacao != "" && mObjectDetails?.nrAvaliacao != "0"){
                rating["C"] = mObjectDetails!!.nrAvaliacao!!.toInt()
            }
            if(mObjectDetails?.nrAvaliacaoM != null && mObjectDetails?.nrAvaliacaoM != "" && mObjectDetails?.nrAvaliacaoM != "0"){
                rating["M"] = mObjectDetails!!.nrAvaliacaoM!!.toInt()
            }
            if(mObjectDetails?.nrAvaliacaoV != null && mObjectDetails?.nrAvaliacaoV != "" && mObjectDetails?.nrAvaliacaoV != "0"){
                rating["V"] = mObjectDetails!!.nrAvaliacaoV!!.toInt()
            }

            answers["C"] = mObjectDetails!!.dsAvaliacaoResposta?:""
            answers["M"] = mObjectDetails!!.dsAvaliacaoRespostaM?:""
            answers["V"] = mObjectDetails!!.dsAvaliacaoRespostaV?:""

            avaliationText["C"] = mObjectDetails!!.dsAvaliacao?:""
            avaliationText["M"] = mObjectDetails!!.dsAvaliacaoM?:""
            avaliationText["V"] = mObjectDetails!!.dsAvaliacaoV?:""
        }
        // With no items there is no page to show.
        if(ratingDataMaster.isNotEmpty()) updateUI()
    }

    /**
     * Draws the page at currentIndex. It sets currentType first, because checkStarts and the text
     * field both read the maps by that type.
     */
    private fun updateUI(){
        val position = currentIndex
        var title = mActivity.resources.getString(R.string.race_rating)
        currentType = ratingDataMaster[position].type

        when(ratingDataMaster[position].type){
            "M" -> title = mActivity.resources.getString(R.string.driver_rating)
            "V" -> title = mActivity.resources.getString(R.string.vehicle_rating)
        }
        checkStarts()
        var avaliation = avaliationText[currentType]
        mActivity.findViewById<EditText>(R.id.textRating).setText(avaliation)

        if(driverUrl != ""){
            Picasso.get().load(driverUrl).placeholder(R.drawable.icon_profile2).resize(350, 350).centerInside().into(mActivity.findViewById<CircularImageView>(R.id.ratingImage))
        }

        mActivity.setTitle(title)
    }

    private fun checkStarts(){
        val currentRating = rating[currentType]?:0
        // Fills stars below the current level. For example, level 3 fills indices 0 to 2 and
        // outlines 3 and 4.
        for(i in 0..4){
            val image = if(i<currentRating) {R.drawable.ic_star_black_24dp} else {R.drawable.ic_star_border_black_24dp}
            arrayStars[i].setImageResource(image)
        }
        // All note buttons are hidden first, so only the notes of the chosen level come back in
        // checkRatingNotes.
        arrayButtons.forEach {
            it.visibility = View.INVISIBLE
        }
        checkRatingName()
        checkRatingNotes()
    }

    private fun checkRatingName(){
        var currentRating = rating[currentType]?:0
        // With no star chosen, the level name and question keep whatever text they already had.
        if(currentRating == 0){
            return
        }
        currentRating -= 1
        val position = currentIndex

        if(ratingDataMaster[position].levels.size > currentRating){
            val name = ratingDataMaster[position].levels[currentRating].name
            val question = ratingDataMaster[position].levels[currentRating].question
            mActivity.findViewById<TextView>(R.id.ratingNote).text = name
            mActivity.findViewById<TextView>(R.id.ratingQuestion).text = question
        }
    }

    private fun checkRatingNotes(){
        var currentRating = rating[currentType]?:0
        if(currentRating == 0){
            return
        }
        currentRating -= 1
        val position = currentIndex

        if(ratingDataMaster[position].levels.size > currentRating){
            var i = 0
            // Buttons are filled in note order, so button position i matches note i and
            // selectFields slot i, which tapButton relies on.
            ratingDataMaster[position].levels[currentRating].notes.forEach {
                var button = arrayButtons[i]
                button.visibility = View.VISIBLE
                button.text = it.name

                if(answers[currentType] != ""){
                    // A substring match on the saved answer text. A note is preselected if its
                    // name appears anywhere in that text.
                    val index = answers[currentType]!!.indexOf(it.name)
                    if(index > -1){
                        buttonSelect(button)
                        selectFields[currentType]!![i] = it.id.toString()
                    }else{
                        buttonUnselect(button)
                    }
                }else{
                    buttonUnselect(button)
                }
                i++
            }
        }
    }

    /**
     * Only visible buttons can be tapped, and they are only visible once a level is chosen, so
     * currentRating is a valid level index here.
     */
    private fun tapButton(position: Int, button: Button){
        var currentRating = rating[currentType]?:0
        currentRating -= 1
        val page = currentIndex

        if(ratingDataMaster[page].levels.size > currentRating){
            // The tag holds the selection state, with "0" for unselected. buttonSelect and
            // buttonUnselect set it, and checkRatingNotes sets it for every shown button.
            if(button.tag == "0"){
                val buttonId = ratingDataMaster[page].levels[currentRating].notes[position].id
                selectFields[currentType]!![position] = buttonId.toString()
                buttonSelect(button)
            }else{
                selectFields[currentType]!![position] = ""
                buttonUnselect(button)
            }
        }
    }

    private fun buttonSelect(button:Button){
        button.tag = "1"
        button.setBackgroundResource(R.drawable.button_rounded)
        button.setTextColor(ContextCompat.getColor(mActivity.applicationContext, R.color.textPrimaryColor))
    }

    private fun buttonUnselect(button: Button){
        button.tag = "0"
        button.setBackgroundResource(R.drawable.button_rounded_outline)
        button.setTextColor(Color.BLACK)
    }

    private fun sendRating(idRide:Int){
        // Saves the typed text for the current type before the page changes, so each type keeps
        // its own text.
        avaliationText[currentType] = mActivity.findViewById<EditText>(R.id.textRating).text.toString()
        // Nothing is sent or advanced before the options have arrived.
        if(ratingDataMaster.isEmpty()) return
        // On the last page the rating is sent; otherwise the next type's page is drawn.
        if(currentIndex == ratingDataMaster.size-1){
            sendToWS(idRide)
         }else{
            currentIndex += 1
            updateUI()
        }
    }

    private fun sendToWS(idRide:Int){

        var notes = mutableMapOf("C" to "", "M" to "", "V" to "")
        // Joins the chosen note ids per type with a trailing comma. For example, slots
        // ["12","","7","","",""] give "12,7,".
        for( (key, value) in selectFields){
            for( note in value){
                if(note != ""){
                    notes[key] = notes[key] + note + ","
                }
            }
        }
        val dataLogin = dataManager.getDataLoginModel()

        var parameters = mapOf(
                "cdCorrida" to idRide,
                "cdTipoOrigem" to "6",
                "dsUsuario" to dataLogin.email,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdTipoAvaliacaoNivel" to if(rating["C"]!! > -1) rating["C"] else "",
                "dsAvaliacaoItem" to notes["C"].toString(),
                "cdTipoAvaliacaoNivelM" to if(rating["M"]!! > -1) rating["M"] else "",
                "dsAvaliacaoItemM" to notes["M"].toString(),
                "cdTipoAvaliacaoNivelV" to if(rating["V"]!! > -1) rating["V"] else "",
                "dsAvaliacaoItemV" to notes["V"].toString(),
                "nrChamado" to "",
                "dsAvaliacao" to avaliationText["C"].toString(),
                "dsAvaliacaoM" to avaliationText["M"].toString(),
                "dsAvaliacaoV" to avaliationText["V"].toString())

        var envelope = GenericModel().registraCorridaItemAvaliacao(parameters)

        RetrofitGenerator.getBaseInterfaceApi()
                .requestWS(envelope)!!.enqueue(object : Callback<GenericResponseEnvelope> {
                    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {

                        if (null != t.message) {
                            Log.e("sendLogin", t.message.toString())
                        }
                    }
                    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                        val data = response.body()
                        if(data!=null){
                            val result = data.body.registerRatingResponse.registerRatingResult
                            // Status "0" shows the server's message and keeps the screen open. Any
                            // other status counts as success.
                            if (result.status == "0"){
                                Toast.makeText(mActivity, result.msg, Toast.LENGTH_SHORT).show()
                            }else{
                                Toast.makeText(mActivity, mActivity.resources.getString(R.string.rating_success), Toast.LENGTH_SHORT).show()
                                val returnIntent = Intent()
                                // Returns RESULT_RATING_CODE to the calling screen before closing.
                                mActivity.setResult(Constants.RESULT_RATING_CODE, returnIntent)
                                mActivity.finish()
                            }

                        }
                    }
                })
    }
}
