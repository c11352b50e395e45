/*
 * Collects a document number and a camera photo of the document, then returns both to the calling
 * screen. onCreate sets the number field's input rules from the locale. Both photo buttons
 * validate the number before takeAPicture, which either requests missing permissions or launches
 * the camera with an output file. photoPath is the shared state: it is set when the file is
 * chosen, saved across recreation, and read in onActivityResult to show the photo. btnFinish
 * returns it with the number under "pathImgDocument" and "nrDocument" and result code
 * RESULT_DOCUMENT_CODE.
 */
package net.midemex.ui.document

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.InputFilter
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.appcompat.app.AppCompatActivity

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_document.*

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.util.Constants
import net.midemex.util.Mask
import net.midemex.util.Utils

class DocumentActivity : AppCompatActivity(), DocumentMvpView {

    private val mCurrentActivity: DocumentActivity = this

    //SERVICOS
    private lateinit var userService: UserService
    private lateinit var dataManager: DataManager
    private lateinit var configService: ConfigService

    @SuppressLint("StaticFieldLeak")
    private lateinit var mDocumentPresenter: DocumentPresenter<DocumentMvpView>

    private lateinit var dialog: ProgressDialog
    // Empty until createImageFile (or the plain file below API 24) names the photo's file.
    private var photoPath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)
        // The system may have recreated this screen while the camera app was filling the photo.
        photoPath = savedInstanceState?.getString("photoPath") ?: ""

        /**
         * Servicos
         */
        dataManager = (application as MvpApp).dataManager
        configService = (application as MvpApp).configService
        userService = UserService(dataManager, configService)

        // Both presenter and view must exist before onAttach links them.
        mDocumentPresenter = DocumentPresenter(dataManager, configService)
        mDocumentPresenter.onAttach(this)

        /**
         * Popup
         */
        dialog = ProgressDialog(this)

        setSupportActionBar(this.toolbar)
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar!!.setDisplayShowHomeEnabled(true)

        //Define mascara de CPF ou Passaporte de acordo com o idioma
        val locale = Utils.getCurrentLocale(this).toString()
        // Any locale string containing "es" gets free text of up to 18 characters. Every other
        // locale gets digits with the CPF mask, whose full form is 14 characters.
        if (locale.indexOf("es") > -1) {
            this.edtCpf.inputType = EditorInfo.TYPE_CLASS_TEXT
            this.edtCpf.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(18))
        }else{
            this.edtCpf.inputType = EditorInfo.TYPE_CLASS_NUMBER
            this.edtCpf.addTextChangedListener(Mask.mask("###.###.###-##", this.edtCpf))
        }

        //Direciona para o click do botão
        this.btnTakePicture.setOnClickListener {
            if (formIsValid()){
                takeAPicture()
            }
        }
        //Direciona para o click do botão
        this.btnTakePictureAgain.setOnClickListener {
            if (formIsValid()){
                takeAPicture()
            }
        }

        // photoPath is returned as it stands, which is empty if no file was chosen while this
        // screen existed.
        this.btnFinish.setOnClickListener{
            val intent = Intent()
            intent.putExtra("pathImgDocument", this.photoPath)
            intent.putExtra("nrDocument", this.edtCpf.text.toString())
            setResult(Constants.RESULT_DOCUMENT_CODE, intent)
            finish()
        }

        showTakePictureLayout()
        this.edtCpf.requestFocus()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photoPath", photoPath)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_CANCELED is rejected, so any other result code counts as a finished capture.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == Constants.REQUEST_TAKE_A_PICTURE_CODE) {
                // The empty check skips decoding when no file was ever chosen.
                if (this.photoPath.isNotEmpty()) {
                    // photoPath is the file created in createImageFile (below API 24 the plain
                    // file) and filled by the camera app.
                    this.ivDocument.setImageBitmap(BitmapFactory.decodeFile(this.photoPath))
                    showTookedPictureLayout()
                }
            }
        }
    }

    private fun formIsValid(): Boolean{

        // The length is counted on the text as shown, mask punctuation included, so a full masked
        // CPF of 14 characters passes; only 5 to 20 characters are accepted.
        if (this.edtCpf.text.toString().length < 5 || this.edtCpf.text.toString().length > 20){
            this.edtCpf.error = resources.getString(R.string.invalid_cpf)
            return false
        }else {
            return true
        }
    }

    private fun takeAPicture() {

        val arrayPermission = arrayListOf<String>()
        // Runtime permission checks apply only from API 23, so older versions always skip straight
        // to the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mCurrentActivity,  Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                arrayPermission.add( Manifest.permission.CAMERA)

            if (ContextCompat.checkSelfPermission(mCurrentActivity,  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                arrayPermission.add( Manifest.permission.WRITE_EXTERNAL_STORAGE)

        }

        // When any permission is missing, the request is made and the camera is not opened. This
        // class has no permission result handler, so the user taps the button again after
        // granting.
        if (arrayPermission.size > 0){
            ActivityCompat.requestPermissions(mCurrentActivity, arrayPermission.toTypedArray(), Constants.REQUEST_CAMERA)
        }else {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            lateinit var outputFileUri: Uri

            if (Build.VERSION.SDK_INT >= 24) {
                lateinit var file: File
                try {
                    file = this.createImageFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                    // Without a file there is nothing for the camera to fill.
                    Toast.makeText(this, "Não foi possível criar o arquivo da foto.", Toast.LENGTH_LONG).show()
                    return
                }

                // The manifest declares the file provider under the package name.
                outputFileUri = FileProvider.getUriForFile(this, "$packageName.provider", file)
                // These flags let the camera app write the photo into the provider URI.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            } else {
                // Below API 24 the name is fixed, so each new photo overwrites the previous one in
                // the external storage root.
                val file = File(Environment.getExternalStorageDirectory(), "documento.jpg")
                this.photoPath = file.absolutePath
                outputFileUri = Uri.fromFile(file)
            }

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
            startActivityForResult(takePictureIntent, Constants.REQUEST_TAKE_A_PICTURE_CODE)
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // Null while external storage is unavailable; a file elsewhere has no provider path.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: throw IOException("external storage unavailable")
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        )

        // Setting photoPath here is what lets onActivityResult find and decode the captured photo.
        this.photoPath = image.absolutePath
        return image
    }

    /**
     * Only one of the two layouts is visible at a time; this is the state before a photo exists.
     */
    private fun showTakePictureLayout(){
        this.ltTakePicture.visibility = View.VISIBLE
        this.ltTookedPicture.visibility = View.GONE
    }

    private fun showTookedPictureLayout(){
        this.ltTookedPicture.visibility = View.VISIBLE
        this.ltTakePicture.visibility = View.GONE
    }
}
