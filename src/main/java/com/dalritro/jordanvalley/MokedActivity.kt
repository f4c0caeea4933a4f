/*
 * Collects a hazard report on one screen and sends it to the service under baseUrl: up to four
 * photos, a subject from chained spinners, an event location and a description. A tap on an image
 * slot sets exactly one slotNSelected flag, and the camera, gallery or picker result then fills
 * that slot's photoPathN and preview. The first location result starts a reverse-geocoding lookup
 * that fills the address field and the shared location fields. A city and street picked on other
 * screens come back through shared preferences, which onResume reads and onDestroy clears.
 * SubmitReportTask uploads the photos first, then posts the JSON report.
 */
package com.dalritro.jordanvalley

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.chivorn.smartmaterialspinner.SmartMaterialSpinner
import com.google.android.gms.common.api.internal.ListenerHolders
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority

import app.links.JsonHttpClient
import app.links.LoadingOverlay
import app.links.UrlRouter

import app.location.BooleanResultContinuation
import app.location.FusedLocationClient

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.EasyImageException
import pl.aprilapps.easyphotopicker.MediaFile

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Location arrives through the FusedLocationClient callback set up in startLocationUpdates. Many
 * fields below are shared between UI callbacks and the AsyncTask inner classes, which read them
 * when they run rather than when they are created.
 */
class MokedActivity : AppCompatActivity(), LocationListener {
    /**
     * The imgOnN click handlers set exactly one of the four slot flags before the image-source
     * dialog opens. Every result handler tests them in order 1 to 4. While all are false, which is
     * the state before any tap, a returned photo fills no slot.
     */
    var slot1Selected: Boolean = false
    var slot2Selected: Boolean = false
    var slot3Selected: Boolean = false
    var slot4Selected: Boolean = false
    /**
     * Local file path of the photo for each slot. The empty string means the slot has no photo,
     * and SubmitReportTask uploads only the non-empty ones.
     */
    var photoPath1: String = ""
    var photoPath2: String = ""
    var photoPath3: String = ""
    var photoPath4: String = ""
    /**
     * Address parts and coordinates of the last location, written by ReverseGeocodeTask. Every
     * lookup first resets them to empty strings and 0.0. They go into the report only when no city
     * id was picked, that is when city2Id is 0.
     */
    var townName: String? = null
    var streetName: String? = null
    var houseNumber: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    /**
     * After a camera shot this holds the file: URI of the output file, whose path becomes the
     * slot's photo path. After a gallery result on request code 2 it holds the picked content URI
     * instead.
     */
    var cameraUri: Uri? = null
    /**
     * Subject ids of the three spinner levels, kept as strings. "0" means nothing chosen, and
     * submitReport refuses to send while subjectId or subSubjectId is still "0".
     */
    lateinit var subjectId: String
    lateinit var subSubjectId: String
    lateinit var subSubject2Id: String
    /**
     * Number of subject levels shown. onCreate sets it to 2. Only a value above 2 reveals the
     * third spinner and lets setupSubSubject2Spinner load it.
     */
    var subjectLevel: Int = 2
    /**
     * Created anew in openGalleryPicker. The 34962 branch of onActivityResult reads it, so that
     * request code must only come back after openGalleryPicker has run, or the lateinit read
     * throws.
     */
    lateinit var imagePicker: EasyImage
    companion object {
        /** Uploads the file; true once the server has taken it. */
        fun uploadFile(sourceFile: String, remoteFile: String): Boolean {
            // Both handles start null so the finally block can close and disconnect whatever was
            // opened before a failure.
            var fileInputStream: FileInputStream? = null
            var conn: HttpURLConnection? = null
            try {
                val file = File(sourceFile)
                // A path that is not a regular file, including a missing file, a directory or the
                // empty string, skips the request and falls through to return false.
                if (!file.isFile) {
                    Log.e("uploadFile", "Source File not exist :$sourceFile")
                } else {
                    fileInputStream = FileInputStream(file)

                    // The remote name travels in the query string. The multipart body below
                    // carries the bytes under the form field imageToAttach.
                    val url = URL("https://uploads.hazards.example/upload.php?folder_name=council.example&file_name=" + remoteFile)
                    conn = url.openConnection() as HttpURLConnection
                    conn.setDoInput(true)
                    conn.setDoOutput(true)
                    conn.setUseCaches(false)
                    conn.setRequestMethod("POST")
                    conn.setRequestProperty("Connection", "close")
                    conn.setRequestProperty("ENCTYPE", "multipart/form-data")
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=---------------------------7d226f700d0")
                    conn.setRequestProperty("imageToAttach", "temp.png")
                    // Body layout: a delimiter line, then a Content-Disposition header naming the
                    // field with the local path as filename, then a blank line. After that come
                    // the raw file bytes, a CRLF and the closing delimiter, which is the boundary
                    // with two dashes before and after.
                    val dos = DataOutputStream(conn.getOutputStream())
                    dos.writeBytes("-----------------------------7d226f700d0\r\n")
                    dos.writeBytes("Content-Disposition: form-data; name=\"imageToAttach\";filename=" + sourceFile + "\r\n")
                    dos.writeBytes("\r\n")
                    // create a buffer of maximum size
                    var bytesAvailable = fileInputStream.available()

                    // Caps one read at 26214400 bytes, so a large file is streamed in chunks
                    // instead of one array of its full size.
                    val maxBufferSize = 26214400
                    var bufferSize = Math.min(bytesAvailable, maxBufferSize)
                    val buffer = ByteArray(bufferSize)
                    // read file and write it into form...
                    var bytesRead = fileInputStream.read(buffer, 0, bufferSize)
                    // For a local file, available() reports the bytes still unread, so a
                    // 300000-byte photo is read in one pass. The next available() returns 0, the
                    // zero-length read returns 0, and the loop ends.
                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bufferSize)
                        bytesAvailable = fileInputStream.available()
                        bufferSize = Math.min(bytesAvailable, maxBufferSize)
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize)
                    }
                    // send multipart form data necessary after file
                    // data...
                    dos.writeBytes("\r\n")
                    dos.writeBytes("--" + "---------------------------7d226f700d0" + "--" + "\r\n")
                    // Response message from the server

                    conn.getResponseMessage()
                    Log.i("uploadFile", "HTTP Response is : " + dos.toString())
                    // close the streams //
                    fileInputStream.close()
                    dos.flush()
                    dos.close()
                    // Integer division keeps only the status class. 200 or 201 give 2 and return
                    // true; 404 gives 4 and 500 gives 5, both false.
                    return conn.responseCode / 100 == 2
                }

            }
            catch (ex: MalformedURLException) {
                // Every failure is logged and returns false, so the caller can tell that the
                // upload did not work.
                Log.e("Upload file to server1", "error: " + ex.message, ex)
            } catch (e: Exception) {
                Log.e("Upload file to server2", "error: " + e.message, e)
            } finally {
                // Runs on every path, including the early return and exceptions, so the stream and
                // connection are released. Closing an already closed FileInputStream has no
                // effect.
                fileInputStream?.close()
                conn?.disconnect()
            }
            return false
        }
        /**
         * Decodes an image for preview with less memory. The first pass reads only the size; the
         * second decodes with a power-of-two inSampleSize. The loop halves while both halved sides
         * stay at least 600 pixels. A 4000x3000 image goes to 2000x1500, then 1000x750, and stops
         * with inSampleSize 4. Anything under 1200 pixels on either side decodes at full size. The
         * method returns null when the stream cannot be decoded.
         */
        fun decodeSampledBitmap(context : Context,fileUri : Uri): Bitmap? {
            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options()
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated. An undecodable stream leaves them at -1, so the loop below does not
            // run and the sample size stays 1.
            options.inJustDecodeBounds = true
            context.getContentResolver().openInputStream(fileUri).use { BitmapFactory.decodeStream(it, null, options) }
            // Calculate inSampleSize
            var reqWidth = options.outWidth
            var reqHeight = options.outHeight
            var inSampleSize = 1
            val reqMaxSize = 600
            while (reqWidth / 2 >= reqMaxSize && reqHeight / 2 >= reqMaxSize) {
                reqWidth /= 2
                reqHeight /= 2
                inSampleSize *= 2
            }

            // Decode bitmap with inSampleSize set
            val options2 = BitmapFactory.Options()
            options2.inSampleSize = inSampleSize
            // The stream is opened again because the first decode consumed the earlier one. use
            // closes each stream after its decode.
            return context.getContentResolver().openInputStream(fileUri).use { BitmapFactory.decodeStream(it, null, options2) }
        }

    }
    lateinit var locationClient: FusedLocationClient
    lateinit var locationCallback: LocationCallback
    lateinit var currentLocation : Location
    lateinit var activityContext : MokedActivity
    lateinit var baseUrl : String
    lateinit var progressDialog: LoadingOverlay



    /**
     * Runs its checks in a fixed order: the camera permission first, then the storage write
     * permission on API 23 to 32. It returns after each request. The grant handlers for codes 224
     * and 228 call openCamera again, which repeats the checks and moves on to the next step.
     */
    @SuppressLint("NewApi")
    fun openCamera() {
        var PERMISSIONS_CAMERA = arrayOf(Manifest.permission.CAMERA)
        // A missing camera permission is requested with code 224, whose branch below reopens the
        // camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && applicationContext.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                activityContext, PERMISSIONS_CAMERA, 224
            )
            return
        }
        PERMISSIONS_CAMERA = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // This write check applies only on API levels from 23 up to but not including 33
        // (TIRAMISU). From 33 on, the camera starts with the camera permission alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && applicationContext.checkCallingOrSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this,
                PERMISSIONS_CAMERA,
                228
            )
            return
        }
        // The file name is the current millisecond count plus .png, so two shots taken at least a
        // millisecond apart never share a name.
        val fileName: String = java.util.Date().time.toString() + "" + ".png"
        val intent: Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var file : File? =null
        // From API 28 the file goes under the app-specific external files directory. Below that it
        // goes to the cache directory, or to the external storage root when that storage is
        // mounted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val filepath = activityContext.getExternalFilesDir(null)!!
                .getAbsolutePath()
            val fileDir = activityContext.getExternalFilesDir(filepath)
            file= File(fileDir, fileName)
        }else{
            var storageDirectory : File = getCacheDir()
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                storageDirectory= Environment.getExternalStorageDirectory()
            }
            file = File(storageDirectory, fileName)
        }

        // The camera app gets a content URI from FileProvider under the authority package name
        // plus ".myfileprovider"; getUriForFile throws if no provider with that authority covers
        // the directory. cameraUri keeps the plain file URI so the result handler can read its
        // path.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
            activityContext,
            applicationContext.getPackageName() + ".myfileprovider",
            file))
        cameraUri = Uri.fromFile(file)

        // Request code 1 routes the result to the camera branch of onActivityResult.
        startActivityForResult(intent, 1)
    }

    /**
     * Dispatches by request code: 1 is the camera shot from openCamera, 2 is a gallery content
     * URI, and 34962 is the picker started by openGalleryPicker. In each case the first set slot
     * flag picks which photoPathN and ImageView receive the image. Failures end in an error toast
     * instead of a crash.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var writePermission = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if(requestCode==1){
            if (resultCode == RESULT_OK) {
                // On API 23 to 32 a missing write permission is requested with code 223 and this
                // result is dropped. A grant then calls openCamera, so the user takes a new shot
                // rather than this photo being kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && applicationContext.checkCallingOrSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(this,
                        writePermission,
                        223
                    )
                    return
                }
                try{
                    if(slot1Selected) {
                        // cameraUri is a file: URI here, so its path is the local file path that
                        // uploadFile later reads. The decoded preview only fills the ImageView.
                        photoPath1 = cameraUri!!.path!!
                        var myImage = findViewById<ImageView>(R.id.img1)
                        myImage.setImageBitmap(
                            decodeSampledBitmap(
                                applicationContext,
                                cameraUri!!
                            )
                        )
                    }else if(slot2Selected){
                        photoPath2 = cameraUri!!.path!!
                        var myImage = findViewById<ImageView>(R.id.img2)
                        myImage.setImageBitmap(
                            decodeSampledBitmap(
                                applicationContext,
                                cameraUri!!
                            )
                        )
                    }else if(slot3Selected){
                        photoPath3 = cameraUri!!.path!!
                        var myImage = findViewById<ImageView>(R.id.img3)
                        myImage.setImageBitmap(
                            decodeSampledBitmap(
                                applicationContext,
                                cameraUri!!
                            )
                        )
                    }else if(slot4Selected){
                        photoPath4 = cameraUri!!.path!!
                        var myImage = findViewById<ImageView>(R.id.img4)
                        myImage.setImageBitmap(
                            decodeSampledBitmap(
                                applicationContext,
                                cameraUri!!
                            )
                        )
                    }
                }catch (e: java.lang.Exception){
                    // Any exception in the slot handling above shows the retry toast and logs the
                    // error; no rethrow happens. An example is a null cameraUri or an image that
                    // cannot be opened.
                    Toast.makeText(
                        applicationContext,
                        "התרחשה שגיאה, נסה שנית",
                        Toast.LENGTH_SHORT
                    ).show()
                    Log.e("Camera",e.toString())
                }
            }
        }else if(requestCode==2) {
            if (resultCode == RESULT_OK) {
                try {
                    // The picked item arrives as a content URI. getRealPathFromUri turns it into a
                    // file path for the upload, while the preview decodes straight from the URI.
                    var selectedImage = data!!.getData();
                    cameraUri =selectedImage!!;
                    if (slot1Selected) {
                        photoPath1 = getRealPathFromUri(selectedImage!!)
                        var myImage = findViewById<ImageView>(R.id.img1)
                        myImage.setImageBitmap(
                            decodeSampledBitmap(
                                applicationContext,
                                selectedImage!!
                            )
                        )
                    } else if (slot2Selected) {
                        photoPath2 = getRealPathFromUri(selectedImage!!)
                        var myImage = findViewById<ImageView>(R.id.img2)
                        myImage.setImageBitmap(
                            decodeSampledBitmap(
                                applicationContext,
                                selectedImage!!
                            )
                        )
                    } else if (slot3Selected) {
                        photoPath3 = getRealPathFromUri(selectedImage!!)
                        var myImage = findViewById<ImageView>(R.id.img3)
                        myImage.setImageBitmap(
                            decodeSampledBitmap(
                                applicationContext,
                                selectedImage!!
                            )
                        )
                    } else if (slot4Selected) {
                        photoPath4 = getRealPathFromUri(selectedImage!!)
                        var myImage = findViewById<ImageView>(R.id.img4)
                        myImage.setImageBitmap(
                            decodeSampledBitmap(
                                applicationContext,
                                selectedImage!!
                            )
                        )
                    }
                } catch (e: java.lang.Exception) {
                    Toast.makeText(
                        applicationContext,
                        "התרחשה שגיאה, נסה שנית",
                        Toast.LENGTH_SHORT
                    ).show()
                    Log.e("Camera", e.toString())
                }

            }
        } else if(requestCode== 34962) {
            val picker = imagePicker
            // Callbacks for the picker. onMediaFilesPicked uses the first file and, like the other
            // branches, stores its absolute path in the slot whose flag is set.
            val callbacks = object : DefaultCallback() {
                override fun onMediaFilesPicked(imageFiles: Array<MediaFile>) {
                    val imageFile: File = imageFiles[0].file
                    // A file that no longer exists on disk shows the unsupported-or-missing toast
                    // and leaves every slot untouched.
                    if (imageFile.exists()){
                        val bitmap = decodeSampledBitmap(applicationContext, Uri.fromFile(imageFile))
                        var id = 0
                        if(slot1Selected) {
                            photoPath1=imageFile.absolutePath
                            id = R.id.img1
                        }else if(slot2Selected){
                            photoPath2=imageFile.absolutePath
                            id = R.id.img2
                        }else if(slot3Selected){
                            photoPath3=imageFile.absolutePath
                            id = R.id.img3
                        }else if(slot4Selected){
                            photoPath4=imageFile.absolutePath
                            id = R.id.img4
                        }else {
                            // With no slot flag set there is nowhere to put the image, so nothing
                            // is stored or shown.
                            return
                        }
                        // The preview is decoded before the slot is chosen. A null bitmap from
                        // decodeSampledBitmap clears the ImageView.
                        findViewById<ImageView>(id).setImageBitmap(bitmap)
                    }else{
                        Toast.makeText(
                            applicationContext,
                            "התרחשה שגיאה, קובץ לא נתמך או לא קיים.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }


                // Picker errors only toast and print the stack trace; no slot changes.
                override fun onImagePickerError(th: Throwable) {
                    Toast.makeText(
                        applicationContext,
                        "התרחשה שגיאה, אנא נסה לבחור תמונה אחרת, או נסה לצלם ישירות מהמצלמה.",
                        Toast.LENGTH_SHORT
                    ).show()
                    th.printStackTrace()
                }
            }
            // Handles the picker's result codes, restoring the last camera file if needed
            if (requestCode in 34961..34965) {
                // A lastCameraFile already held by the picker is kept. Otherwise it is read back
                // from the picker's saved state bundle under "last-camera-file-key".
                val bundle = picker.state.bundle()
                val lastCameraFile = picker.lastCameraFile
                picker.lastCameraFile = lastCameraFile ?: bundle.getParcelable<MediaFile>("last-camera-file-key")
                if (resultCode == RESULT_OK) {
                    // A successful gallery result with data goes to the picker, which reports back
                    // through the callbacks above.
                    if ((requestCode == 34961 || requestCode == 34962) && data != null) {
                        picker.handlePickedFile(data, this, callbacks)
                    } else if (requestCode == 34963) {
                        Log.d("EasyImage", "File returned from chooser")
                        if (data != null && (data.getData() != null || data.getClipData() != null)) {
                            picker.handlePickedFile(data, this, callbacks)
                            picker.dropEmptyCameraFile()
                        } else if (picker.lastCameraFile != null) {
                            picker.handleCameraFile(this, callbacks)
                        }
                    } else if (requestCode == 34964) {
                        picker.handleCameraFile(this, callbacks)
                    } else if (requestCode == 34965) {
                        Log.d("EasyImage", "Video returned from camera")
                        val cameraFile = picker.lastCameraFile
                        if (cameraFile != null) {
                            val fileUri = cameraFile.uri
                            try {
                                val uriString = fileUri.toString()
                                if (uriString.length == 0) {
                                    revokeUriPermission(fileUri, 3)
                                }
                                callbacks.onMediaFilesPicked(arrayOf(cameraFile))
                            } catch (e: Throwable) {
                                e.printStackTrace()
                                callbacks.onImagePickerError(EasyImageException(e))
                            }
                        }
                        picker.reset()
                    }
                } else {
                    // A cancelled or failed result lets the picker discard an empty camera file.
                    picker.dropEmptyCameraFile()
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Order matters here. activityContext and progressDialog are assigned before anything that
     * runs at once reads them, such as LoadSubjectsTask.onPreExecute. startLocationUpdates comes
     * last because its permission checks use activityContext.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moked)
        baseUrl = "https://service.hazards.example/api/"
        // Registers a global ViewPump with a Calligraphy interceptor. Views inflated through the
        // context wrapped in attachBaseContext then get the default font unless they set fontPath.
        val pumpBuilder = ViewPump.builder()
        pumpBuilder.addInterceptor(
            CalligraphyInterceptor(
                CalligraphyConfig.Builder()
                    .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                    .setFontAttrId(R.attr.fontPath)
                    .build()
            )
        )
        ViewPump.init(pumpBuilder.build())
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The custom bar is inflated without a parent and added to the toolbar. back and btn2 are
        // then found through the toolbar, which searches its children.
        val topBar = layoutInflater.inflate(R.layout.top_bar2, null)
        toolbar.addView(topBar)
        val title = topBar.findViewById<TextView>(R.id.title)
        title.setText("דיווח למוקד על מפגע")
        val back = toolbar.findViewById<View>(R.id.back)
        val btn2 = toolbar.findViewById<Button>(R.id.btn2)
        btn2.visibility = View.VISIBLE
        // btn2 opens MokedUserActivity and finishes this screen, so its onDestroy clears the
        // chosen city and street.
        btn2.setOnClickListener{
            var intent = Intent(activityContext, MokedUserActivity::class.java)
            activityContext.startActivity(intent)
            finish()
        }
        back.setOnClickListener{
            finish()
        }
        title.setOnClickListener{
            finish()
        }

        // An explicit reference to this activity, used by the listeners and inner tasks. It must
        // be assigned before any code that runs right away reads it.
        activityContext = this
        // The overlay is added once into the root container and kept hidden until SubmitReportTask
        // shows it.
        progressDialog = LoadingOverlay(this,"שולח דיווח...")
        findViewById<RelativeLayout>(R.id.container).addView(progressDialog.view)
        progressDialog.setVisible(false)

        photoPath1 = ""
        photoPath2 = ""
        photoPath3 = ""
        photoPath4 = ""
        // Each slot handler sets its own flag and clears the other three, so the later result
        // handler finds exactly one set slot.
        findViewById<View>(R.id.imgOn1).setOnClickListener{
            slot1Selected = true
            slot2Selected = false
            slot3Selected = false
            slot4Selected = false
            showImageSourceDialog()
        }
        findViewById<View>(R.id.imgOn2).setOnClickListener{
            slot1Selected = false
            slot2Selected = true
            slot3Selected = false
            slot4Selected = false
            showImageSourceDialog()
        }
        findViewById<View>(R.id.imgOn3).setOnClickListener{
            slot1Selected = false
            slot2Selected = false
            slot3Selected = true
            slot4Selected = false
            showImageSourceDialog()
        }
        findViewById<View>(R.id.imgOn4).setOnClickListener{
            slot1Selected = false
            slot2Selected = false
            slot3Selected = false
            slot4Selected = true
            showImageSourceDialog()
        }

        // The city field acts as a button. CityActivity receives the key "city2", and onResume
        // shows whatever city2 then holds in the shared preferences.
        findViewById<EditText>(R.id.mokedCity).setOnClickListener {
            var intent = Intent(activityContext, CityActivity::class.java)
            intent.putExtra("field", "city2")
            activityContext.startActivity(intent)
        }
        findViewById<EditText>(R.id.mokedStreet2).setOnClickListener {
            // A street can only be picked once a city id other than 0 is stored under city2Id.
            // Otherwise the user gets a toast asking for a city.
            if(UrlRouter.getPreferences(activityContext).getInt("city2Id",0)==0){
                Toast.makeText(activityContext, "אנא בחר יישוב", Toast.LENGTH_LONG).show()
            }else {
                var intent = Intent(activityContext, StreetActivity::class.java)
                intent.putExtra("field", "mokedStreet2")
                activityContext.startActivity(intent)
            }
        }
        findViewById<TextView>(R.id.submit).setOnClickListener {
            submitReport()
        }
        // With the level fixed at 2, the third subject container stays hidden and
        // setupSubSubject2Spinner returns at once.
        subjectLevel = 2
        Log.d("subjects_levels","subjects_levels: " + subjectLevel)
        if(subjectLevel>2){
            findViewById<View>(R.id.SubjectSub2Container).visibility = View.VISIBLE
        }
        // All three ids start at "0", so the later spinner setups and submitReport treat them as
        // unchosen until a selection sets them.
        subjectId = "0"
        subSubjectId = "0"
        subSubject2Id = "0"
        // The top spinner starts with an empty adapter. LoadSubjectsTask swaps in a loading
        // placeholder and then the server's list. MokedSpinnerListener receives the selections.
        var spinner = findViewById<SmartMaterialSpinner>(R.id.mokedSubject)
        val subjects = ArrayList<SubjectItem>()

        val spinnerAdapter = ArrayAdapter<SubjectItem>(this, android.R.layout.simple_spinner_item, subjects)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_expandable_list_item_1)
        spinner.setAdapter(spinnerAdapter)
        spinner.setOnItemSelectedListener(MokedSpinnerListener(this))
        LoadSubjectsTask().execute()
        // Both setups run while subjectId is still "0", so they only install the empty-spinner
        // toast or return. The lists load later, once ids other than "0" are set.
        setupSubSubjectSpinner()
        setupSubSubject2Spinner()
        startLocationUpdates()


    }
    /**
     * Requests fine, then coarse location, both with code 225, and returns after each request. A
     * grant reruns this method, so the next run asks for the next permission or, once both are
     * held, starts updates. Updates go to a callback on the calling thread's looper, and that
     * callback asks for removal after its first result.
     */
    @SuppressLint("MissingPermission")
    fun startLocationUpdates(){
        var locationPermission = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && applicationContext.checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this,
                locationPermission,
                225
            )
            return
        }
        // The coarse check reuses code 225, so its grant also calls this method again.
        locationPermission = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && applicationContext.checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this,
                locationPermission,
                225
            )
            return
        }
        // Both permissions are checked once more before the client is created, so updates start
        // only when fine and coarse location are both held. Below API 23 they are granted at
        // install, so the checks pass.
        if (ContextCompat.checkSelfPermission(
                activityContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                activityContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The client and the callback are created together here, so onDestroy can test only
            // locationCallback before using locationClient.
            locationClient = FusedLocationClient(this)
            locationCallback = object : LocationCallback (){
                override fun onLocationResult(result: LocationResult) {
                    // Every delivered location replaces currentLocation and starts its own
                    // ReverseGeocodeTask. That task reads currentLocation when it runs, not the
                    // location it was given.
                    for (location in result.getLocations()){
                        currentLocation = location
                        ReverseGeocodeTask().execute(currentLocation)
                        // Stop receiving updates once a location has arrived
                        val listenerType = LocationCallback::class.java.simpleName
                        Preconditions.checkNotEmpty(listenerType, "Listener type must not be empty")
                        // The listener key is built from this same callback and the
                        // LocationCallback simple name. That matches the key onDestroy builds, so
                        // both removals target the one registration. Runnable::run makes the
                        // continuation run directly on the completing thread.
                        locationClient.removeLocationUpdates(ListenerHolders.createListenerKey(locationCallback, listenerType), 2418).continueWith(Runnable::run, BooleanResultContinuation.TO_VOID)

                    }

                }
            }
            val locationRequest = LocationRequest()
            // Asks for updates every 2000 ms, at balanced power accuracy.
            locationRequest.setInterval(2000)
            // Setting the fastest interval equal to the interval keeps updates from arriving more
            // often than every 2000 ms, even when other apps request faster ones.
            locationRequest.setFastestInterval(2000)
            locationRequest.setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)

            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // When called from onCreate or the permission callback, Looper.myLooper() is the
                // main looper. onLocationResult then runs on the UI thread, where starting
                // AsyncTasks is allowed.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
            }
        }

    }
    /**
     * Asks for write storage on API 23 to 32 with code 227, whose grant calls this method again.
     * It then builds and resets a fresh EasyImage and starts a single-image gallery pick. The pick
     * uses code 34962, which onActivityResult hands to that picker.
     */
    fun openGalleryPicker(){
        var permission = Manifest.permission.WRITE_EXTERNAL_STORAGE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && applicationContext.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(permission),
                227
            )
            return
        }
        val builder = EasyImage.Builder(activityContext)
        imagePicker=  EasyImage(builder.context,false,builder.state)
        imagePicker.reset()
        var intent: Intent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        activityContext.startActivityForResult(intent,34962)
    }
    /**
     * Validates in a fixed order and stops at the first problem with a toast: first a location,
     * then the subject, then the sub-subject, then the description. The third subject level is not
     * required. Only when all checks pass does SubmitReportTask start.
     */
    fun submitReport(){
        val fAddress : String
        val fCity : String
        val fStreet : String
        val fHome : String
        val fDescription : String
        fAddress = findViewById<EditText>(R.id.mokedStreet).text.toString()
        fStreet = findViewById<EditText>(R.id.mokedStreet2).text.toString()
        fHome = findViewById<EditText>(R.id.mokedHome).text.toString()
        fDescription = findViewById<EditText>(R.id.mokedText).text.toString()
        fCity = findViewById<EditText>(R.id.mokedCity).text.toString()
        // Either field is enough: a geocoded address in mokedStreet or a city picked into
        // mokedCity. Only both empty blocks the report.
        if(fAddress.length ==0 && fCity.length==0){
            Toast.makeText(
                applicationContext,
                "אנא בחר את היישוב בו מתרחש האירוע",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (subjectId=="0"){
            Toast.makeText(
                applicationContext,
                "אנא בחר מחלקה",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (subSubjectId=="0"){
            Toast.makeText(
                applicationContext,
                "אנא בחר נושא",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if(fDescription.length==0){
            Toast.makeText(
                applicationContext,
                "אנא הזן את פרטי הדיווח",
                Toast.LENGTH_SHORT
            ).show()
            return
        }


        // The argument order is part of the contract: SubmitReportTask reads the house number from
        // index 1 and the description from index 2.
        SubmitReportTask().execute(fStreet, fHome, fDescription)


    }

    /**
     * Wraps the base context so ViewPump can intercept view inflation for this activity. This must
     * happen here, before any view is created.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onDestroy() {
        // Location updates still running (no fix came) stop with the screen.
        if (::locationCallback.isInitialized) {
            locationClient.removeLocationUpdates(ListenerHolders.createListenerKey(locationCallback, LocationCallback::class.java.simpleName), 2418)
        }
        // Clears the picked city and street from shared preferences so the next report starts
        // without them. commit writes synchronously before the activity goes away.
        var sp = UrlRouter.getPreferences(activityContext)
        val editor = sp.edit()
        editor.putString("city2", "")
        editor.putInt("city2Id", 0)
        editor.putString("mokedStreet2", "")
        editor.putInt("mokedStreet2Id", 0)
        editor.commit()
        super.onDestroy()
    }


    /**
     * Maps each request code back to the action that asked for it. 225 reruns
     * startLocationUpdates; 224, 223 and 228 reopen the camera; 226 reruns submitReport; 227
     * reopens the gallery picker. A denial builds a code-specific toast that is shown at the end.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // toast stays null only for codes this method does not handle, and those return early.
        // Every other path either returns after a grant or assigns toast, so it is set when shown.
        var toast: Toast? = null
        // An empty grantResults, delivered when the request is interrupted, fails the size check
        // and counts as a denial.
        if (requestCode == 225) {
            // Request for location permission.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates()
                return
            } else {
                // Permission request was denied.
                toast =
                    Toast.makeText(activityContext,"לא ניתן לאתר את מיקומך", Toast.LENGTH_SHORT)
            }
        } else if (requestCode == 224) {
            // Request for camera permission.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera()
                return
            } else {
                // Permission request was denied.
                toast = Toast.makeText(
                    activityContext,
                    "לא ניתן להשתמש במצלמה",
                    Toast.LENGTH_SHORT
                )
            }
        } else if (requestCode == 223) {
            // Request for storage permission.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // openCamera is wrapped here so a failure while preparing the camera file shows
                // the retry toast instead of crashing.
                try {
                    openCamera()
                    return
                } catch (e: Exception){
                    Toast.makeText(activityContext, "התרחשה שגיאה, נסה שנית", Toast.LENGTH_SHORT).show()
                    return
                }
            } else {
                // Permission request was denied.
                toast = Toast.makeText(
                    activityContext,
                    "כדי להשתמש בתמונה יש לאפשר שימוש בהרשאה 'אחסון'",
                    Toast.LENGTH_SHORT
                )
            }
        } else if (requestCode == 226) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                submitReport()
                return
            } else {
                // Permission request was denied.
                toast = Toast.makeText(
                    activityContext,
                    "כדי לצרף תמונה, יש לאפשר שימוש בהרשאה 'אחסון'",
                    Toast.LENGTH_SHORT
                )
            }
        } else if (requestCode == 227) {
            // Request for storage permission.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGalleryPicker()
                return
            } else {
                // Permission request was denied.
                toast = Toast.makeText(
                    activityContext,
                    "כדי לצרף תמונה, יש לאפשר שימוש בהרשאה 'אחסון'",
                    Toast.LENGTH_SHORT
                )
            }
        } else if (requestCode == 228) {
            // Request for storage permission.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera()
                return
            } else {
                // Permission request was denied.
                toast = Toast.makeText(
                    activityContext,
                    "כדי לצרף תמונה, יש לאפשר שימוש בהרשאה 'אחסון'",
                    Toast.LENGTH_SHORT
                )
            }
        } else {
            return
        }
        toast!!.show()
    }

    /**
     * Runs after onCreate and again whenever another screen, such as CityActivity or
     * StreetActivity, returns. It copies whatever city2 and mokedStreet2 hold into the two fields.
     * A missing key shows as empty text.
     */
    override fun onResume() {
        super.onResume()
        var sp = UrlRouter.getPreferences(activityContext)
        findViewById<EditText>(R.id.mokedCity).setText(sp.getString("city2", ""))
        findViewById<EditText>(R.id.mokedStreet2).setText(sp.getString("mokedStreet2", ""))

    }
    override fun onLocationChanged(location: Location) {

    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onProviderEnabled(provider: String) {

    }

    override fun onProviderDisabled(provider: String) {

    }
    /**
     * Always installs the toast for taps on an empty spinner, and stops there when no subject is
     * chosen. Otherwise it shows one loading placeholder and stores each selection in
     * subSubjectId, rerunning the third-level setup. It then starts LoadSubSubjectsTask for the
     * current subjectId.
     */
    fun setupSubSubjectSpinner(){
        val spinner = findViewById<SmartMaterialSpinner>(R.id.mokedSubSubject)
        spinner.setOnEmptySpinnerClickListener{
            Toast.makeText(
                activityContext,
                "אנא בחר נושא",
                Toast.LENGTH_SHORT
            ).show()
        }
        if(subjectId=="0") {
            return

        }
        val subjects = ArrayList<SubjectItem>()
        // The placeholder's id is "0". If it is the selection when the listener fires,
        // subSubjectId keeps the unchosen value and submitReport still refuses.
        subjects.add(SubjectItem("טוען...","0"))
        val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, subjects)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setAdapter(spinnerAdapter)
        spinner.setOnItemSelectedListener(object :  AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapter: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedSubject = adapter!!.getItemAtPosition(position) as SubjectItem
                subSubjectId = selectedSubject.subjectId
                setupSubSubject2Spinner()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })
        if (subjectId!="0") {
            LoadSubSubjectsTask().execute()
        }
    }
    /**
     * Does nothing at level 2. With a parent missing, it only sets a toast asking for a
     * sub-subject. With both parents chosen, it switches the toast to the no-results message,
     * stores selections in subSubject2Id and loads the list for subSubjectId.
     */
    fun setupSubSubject2Spinner(){
        if (subjectLevel<=2){
            return
        }
        val spinner = findViewById<SmartMaterialSpinner>(R.id.mokedSubSubject2)

        if(subjectId=="0" || subSubjectId=="0") {
            spinner.setOnEmptySpinnerClickListener{
                Toast.makeText(
                    activityContext,
                    "אנא בחר נושא משנה",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return

        }
        spinner.setOnEmptySpinnerClickListener{
            Toast.makeText(
                activityContext,
                "לא נמצאו תתי נושא משנה",
                Toast.LENGTH_SHORT
            ).show()
        }
        val subjects = ArrayList<SubjectItem>()

        spinner.setOnItemSelectedListener(object :  AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapter: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedSubject = adapter!!.getItemAtPosition(position) as SubjectItem
                subSubject2Id = selectedSubject.subjectId

            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })
        if (subSubjectId!="0") {
            LoadSubSubject2Task().execute()
        }
    }
    /**
     * Looks up the MediaStore DATA column for the URI and returns the first row; managedQuery ties
     * the cursor to the activity's lifecycle. A URI without that column, or with no row, throws.
     * The caller's catch turns that into the retry toast.
     */
    fun getRealPathFromUri(contentUri: Uri): String {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = managedQuery(contentUri, proj, null, null, null)
        val column_index = cursor
            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        return cursor.getString(column_index)
    }

    /**
     * Item 0 starts the camera flow and item 1 the gallery flow. The third item only closes the
     * dialog, leaving the slot flag set by the tap in place.
     */
    fun showImageSourceDialog() {
        val options = arrayOf<CharSequence>("צלם תמונה חדשה", "בחר תמונה מהגלריה", "ביטול")

        val builder = AlertDialog.Builder(activityContext)
        builder.setTitle("בחר פעולה")
        builder.setItems(options) { dialog, item ->
            if (item == 0) {
               openCamera()
            } else if (item == 1) {
                openGalleryPicker()
            }
        }
        builder.create().show()

    }

    /**
     * Turns currentLocation into a one-line address in the background and puts it into the
     * mokedStreet field. It also fills the shared townName, streetName, houseNumber and
     * coordinates that SubmitReportTask uses when no city was picked.
     */
    inner class ReverseGeocodeTask : AsyncTask<Location, Void, String>() {

        override fun doInBackground(vararg locations: Location): String {
            // Reads the activity's currentLocation, which the location callback set just before
            // starting this task.
            val location = currentLocation

            // Query parameters are the point as "lat,lng", address details on, JSON output and one
            // result. Each value is URL-encoded, and i puts "&" before every pair but the first. A
            // location at 10.5, 20.25 yields q=10.5%2C20.25 among the other pairs, in HashMap
            // order.
            val params = HashMap<String, String>()
            params["q"] = "${location.latitude},${location.longitude}"
            params["addressdetails"] = "1"
            params["format"] = "json"
            params["limit"] = "1"
            val sb = StringBuilder()
            var i = 0
            for (key in params.keys) {
                try {

                    if (i != 0) {
                        sb.append("&")
                    }
                    sb.append(key).append("=")
                        .append(URLEncoder.encode(params[key], "UTF-8"))

                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                i++
            }
            val TAG = "JSON Parser"
            var urlString = if (sb.length != 0) {
                "https://nominatim.openstreetmap.org/?$sb"
            } else {
                "https://nominatim.openstreetmap.org/"
            }
            var connection: HttpURLConnection? = null
            try {
                connection = URL(urlString).openConnection() as HttpURLConnection
                connection.doOutput = false
                connection.requestMethod = "GET"

                connection.setRequestProperty("Accept-Charset", "UTF-8")
                connection.connectTimeout = 15000
                connection.connect()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            var sb_: StringBuilder? = null
            try {
                // sb_ is created only once the response stream opens. If opening or reading throws
                // first, it stays null and parsing is skipped.
                val stream = BufferedInputStream(connection!!.inputStream)
                val reader = BufferedReader(
                    InputStreamReader(stream)
                )
                sb_ = StringBuilder()
                // Lines are concatenated without separators, which JSON parsing does not need.
                var line : String? =reader.readLine()
                while ((line) != null) {
                    sb_.append(line)
                    line= reader.readLine()
                }
                Log.d("JSON Parser", "result: " + sb_.toString())
            } catch (e: IOException) {
                e.printStackTrace()
            }

            connection!!.disconnect()

            // The response is expected to be a JSON array. An unparsable body is logged and leaves
            // jObj null, so the address stays empty.
            var jObj: JSONArray? = null
            if (sb_ != null) {
                try {

                    jObj = JSONArray(sb_.toString())
                } catch (e: JSONException) {
                    Log.e(TAG, "Error parsing data $e")
                }

            }

            var address :String =""
            // The shared fields are cleared before parsing, so a failed lookup leaves empty names
            // and 0.0 coordinates rather than values from an earlier location.
            houseNumber = ""
            streetName  = ""
            townName    = ""
            latitude    = 0.0
            longitude   = 0.0
            if (jObj != null) {
                try {
                    // Only the first result's address object is read. A missing result or address
                    // throws JSONException and leaves the cleared values.
                    var addressObj = jObj.getJSONObject(0).getJSONObject("address")
                    var street : String =""
                    // Street prefers road over street. Town prefers town, then city, then village.
                    // Absent keys leave empty strings.
                    if(addressObj.has("road")){
                        street= addressObj.getString("road")
                    }else if(addressObj.has("street")){
                        street= addressObj.getString("street")
                    }
                    var town : String =""
                    if(addressObj.has("town")){
                        town= addressObj.getString("town")
                    }else if(addressObj.has("city")){
                        town= addressObj.getString("city")
                    }else  if(addressObj.has("village")){
                        town= addressObj.getString("village")
                    }
                    var home2 : String =""
                    if(addressObj.has("house_number")){
                        home2= addressObj.getString("house_number")
                    }
                    // Coordinates are stored only after an address object was read, so they pair
                    // with the names set just after them.
                    latitude = location.latitude
                    longitude = location.longitude
                    streetName  = street
                    townName    = town
                    houseNumber = home2
                    // Street and number are trimmed together before the town is appended. "Main"
                    // with number "5" in town "Oak" gives "Main 5, Oak", and no street or number
                    // gives ", Oak".
                    address = "$streetName $houseNumber".trim()+", $townName"
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }


            return address
        }

        override fun onPostExecute(address: String) {
            // An empty result leaves whatever the field already holds, including text the user
            // typed.
            if(address!=""){
                var addressField = findViewById<EditText>(R.id.mokedStreet)
                addressField.setText(address )
            }
        }
    }
    /**
     * Spinner entry that pairs a display name with the server id. ArrayAdapter shows toString, so
     * only the name appears.
     */
    class SubjectItem (val subjectName: String, val subjectId: String) {
        override fun toString(): String {
            // Let us display subject name as item name
            return subjectName
        }
    }
    /**
     * Loads the top-level subjects. onPreExecute shows a loading placeholder, the background call
     * asks get_subjects.php with no id, and onPostExecute replaces the adapter with the returned
     * list.
     */
    inner class LoadSubjectsTask : AsyncTask<String, Void, Array<JSONObject>?>() {

        override fun doInBackground(vararg params: String): Array<JSONObject>? {
            val jsonParser = JsonHttpClient()
            var json: JSONObject? = null
            var subjectsArray : Array<JSONObject>? = null

            val params = HashMap<String, String>()

            // The reply must hold a "subjects" array of objects with "name" and "id". A missing
            // array is logged and the task returns null.
            json = jsonParser.request(
                baseUrl + "get_subjects.php",
                "GET",
                params
            )

            Log.d("Create Response", json!!.toString())
            try {
                val jsonarray = json.getJSONArray("subjects")
                // Copies the JSONArray into a Kotlin array so onPostExecute can index it.
                subjectsArray = Array(jsonarray.length()){
                        i -> jsonarray.getJSONObject(i)
                }
            } catch (e : JSONException) {
                e.printStackTrace()
                Log.d("error Response", "1")
            }

            return subjectsArray
        }

        override fun onPostExecute(subjects: Array<JSONObject>?) {

            var spinner = findViewById<SmartMaterialSpinner>(R.id.mokedSubject)
            val subjectsList = ArrayList<SubjectItem>()
            // A failed request yields null here, which leaves the list empty.
            for (i in subjects.orEmpty().indices) {
                // An entry without name or id is skipped and the rest still appear.
                try {
                    subjectsList.add(
                        SubjectItem(
                            subjects!![i].getString("name"),
                            subjects!![i].getString("id")
                        )
                    )
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
            // The adapter is replaced even when the list is empty, so a failed load removes the
            // loading placeholder.
            val spinnerAdapter = ArrayAdapter<SubjectItem>(activityContext,
                android.R.layout.simple_spinner_item, subjectsList
            )
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_expandable_list_item_1)
            spinner.setAdapter(spinnerAdapter)
        }

        override fun onPreExecute() {
            val spinner = findViewById<Spinner>(R.id.mokedSubject)
            val subjects = ArrayList<SubjectItem>()
            subjects.add(SubjectItem("טוען...","0"))
            val spinnerAdapter = ArrayAdapter(activityContext, android.R.layout.simple_spinner_item, subjects)
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // The placeholder is installed before the background call, so the spinner shows the
            // loading item while the request runs.
            spinner.setAdapter(spinnerAdapter)

        }

    }
    /**
     * Sends the same request as LoadSubjectsTask, but with id set to subjectId as it stands when
     * the background work runs, so it returns that subject's children.
     */
    inner class LoadSubSubjectsTask : AsyncTask<String, Void, Array<JSONObject>?>() {

        override fun doInBackground(vararg params: String): Array<JSONObject>? {
            val jsonParser = JsonHttpClient()
            var json: JSONObject? = null
            var subjectsArray : Array<JSONObject>? = null

            val params = HashMap<String, String>()
            params["id"] = subjectId

            json = jsonParser.request(
                baseUrl + "get_subjects.php",
                "GET",
                params
            )

            Log.d("Create Response", json!!.toString())
            try {
                val jsonarray = json.getJSONArray("subjects")
                subjectsArray = Array(jsonarray.length()){
                        i -> jsonarray.getJSONObject(i)
                }
            } catch (e : JSONException) {
                e.printStackTrace()
                Log.d("error Response", "1")
            }

            return subjectsArray
        }

        override fun onPostExecute(subjects: Array<JSONObject>?) {
            // Unlike the other two loaders, a null or empty reply keeps the loading placeholder
            // instead of installing an empty list.
            if(subjects!= null && subjects.isNotEmpty()){
                var spinner = findViewById<Spinner>(R.id.mokedSubSubject)
                val subjectsList = ArrayList<SubjectItem>()
                for (i in subjects!!.indices) {
                    try {
                        subjectsList.add(
                                SubjectItem(
                                        subjects!![i].getString("name"),
                                        subjects!![i].getString("id")
                                )
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
                val spinnerAdapter = ArrayAdapter<SubjectItem>(activityContext,
                        android.R.layout.simple_spinner_item, subjectsList
                )
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinner.setAdapter(spinnerAdapter)
            }

        }

        override fun onPreExecute() {
            val spinner = findViewById<Spinner>(R.id.mokedSubSubject)
            val subjects = ArrayList<SubjectItem>()
            subjects.add(SubjectItem("טוען...","0"))
            val spinnerAdapter = ArrayAdapter(activityContext, android.R.layout.simple_spinner_item, subjects)
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.setAdapter(spinnerAdapter)

        }

    }
    /**
     * Loads the third level for subSubjectId. It shows no placeholder, and onPostExecute always
     * installs the result, so an empty reply leaves the spinner empty.
     */
    inner class LoadSubSubject2Task : AsyncTask<String, Void, Array<JSONObject>?>() {

        override fun doInBackground(vararg params: String): Array<JSONObject>? {
            val jsonParser = JsonHttpClient()
            var json: JSONObject? = null
            var subjectsArray : Array<JSONObject>? = null

            val params = HashMap<String, String>()
            params["id"] = subSubjectId

            json = jsonParser.request(
                baseUrl + "get_subjects.php",
                "GET",
                params
            )

            Log.d("Create Response", json!!.toString())
            try {
                val jsonarray = json.getJSONArray("subjects")
                subjectsArray = Array(jsonarray.length()){
                        i -> jsonarray.getJSONObject(i)
                }
            } catch (e : JSONException) {
                e.printStackTrace()
                Log.d("error Response", "1")
            }

            return subjectsArray
        }

        override fun onPostExecute(subjects: Array<JSONObject>?) {

            var spinner = findViewById<Spinner>(R.id.mokedSubSubject2)
            val subjectsList = ArrayList<SubjectItem>()
            for (i in subjects.orEmpty().indices) {
                try {
                    subjectsList.add(
                        SubjectItem(
                            subjects!![i].getString("name"),
                            subjects!![i].getString("id")
                        )
                    )
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
            val spinnerAdapter = ArrayAdapter<SubjectItem>(activityContext,
                android.R.layout.simple_spinner_item, subjectsList
            )
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.setAdapter(spinnerAdapter)
        }

        override fun onPreExecute() {

        }

    }
    /**
     * Runs the whole send off the UI thread. It uploads each photo, builds the JSON report and
     * posts it to external_call.php. It returns the call number from the reply, or the empty
     * string on any failure.
     */
    inner class SubmitReportTask : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String {
            // The empty string doubles as the failure signal that onPostExecute checks.
            var result=""
            var returnedJSON: JSONObject? = null
            var fImage1 = ""
            // Each photo gets its own upload. The remote name is a millisecond timestamp plus the
            // slot number, so names stay distinct within a slot.
            // A failed upload ends the task with no report sent, so the error toast shows.
            if(photoPath1!=""){
                 fImage1 = Date().time.toString() + "_1.png"
                if (!uploadFile(photoPath1, fImage1)) return result
            }
            var fImage2 = ""
            if(photoPath2!=""){
                fImage2 = Date().time.toString() + "_2.png"
                if (!uploadFile(photoPath2, fImage2)) return result
            }
            var fImage3 = ""
            if(photoPath3!=""){
                fImage3 = Date().time.toString() + "_3.png"
                if (!uploadFile(photoPath3, fImage3)) return result
            }
            var fImage4 = ""
            if(photoPath4!=""){
                fImage4 = Date().time.toString() + "_4.png"
                if (!uploadFile(photoPath4, fImage4)) return result
            }
            // The public image URL is built from the year and month in the Asia/Jerusalem time
            // zone. MONTH is zero-based, so index 2 becomes 3 and is padded to "03".
            var calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
            var year = calendar.get(Calendar.YEAR)
            var month = calendar.get(Calendar.MONTH) + 1
            var monthFormatted = String.format("%02d", month)
            // Only slots that uploaded become URLs. The others stay as empty strings in the
            // report.
            if(fImage1!=""){ fImage1 = "https://uploads.hazards.example/council.example/$year/$monthFormatted/$fImage1" }
            if(fImage2!=""){ fImage2 = "https://uploads.hazards.example/council.example/$year/$monthFormatted/$fImage2" }
            if(fImage3!=""){ fImage3 = "https://uploads.hazards.example/council.example/$year/$monthFormatted/$fImage3" }
            if(fImage4!=""){ fImage4 = "https://uploads.hazards.example/council.example/$year/$monthFormatted/$fImage4" }
            var sp  = UrlRouter.getPreferences(activityContext)

            var fOut = JSONObject()
            try {
                fOut.put("secret"   ,   "YOUR_API_SECRET")
                // Reporter details come from shared preferences under the keys fname, lname, tz,
                // phone, email, home, street and city, each defaulting to an empty string.
                fOut.put("first_name", sp.getString("fname", ""))
                fOut.put("last_name", sp.getString("lname", ""))
                fOut.put("tz", sp.getString("tz", ""))
                fOut.put("mobile_phone", sp.getString("phone", ""))
                fOut.put("email", sp.getString("email", ""))
                fOut.put("house_number", sp.getString("home", ""))
                fOut.put("street", sp.getString("street", ""))
                fOut.put("city_name", sp.getString("city", ""))
                val city2Id = sp.getInt("city2Id", 0)
                // A picked city id switches the event location to ids: the picked city and street
                // ids plus the typed house number. Without one, the geocoded names, house number
                // and coordinates are sent. These are empty and 0.0 when no lookup succeeded.
                if(city2Id!=0){
                    fOut.put("event_city_id",city2Id.toString())
                    fOut.put("event_street_id",sp.getInt("mokedStreet2Id", 0).toString())
                    fOut.put("event_house_number", params[1])
                }else {
                    fOut.put("event_city_name", townName)
                    fOut.put("event_street_name", streetName)
                    fOut.put("event_house_number", houseNumber)
                    fOut.put("event_lat", latitude.toString())
                    fOut.put("event_lng", longitude.toString())
                }
                fOut.put("event_description", params[2])
                fOut.put("event_image_1", fImage1)
                fOut.put("event_image_2", fImage2)
                fOut.put("event_image_3", fImage3)
                fOut.put("event_image_4", fImage4)
                // All three subject ids are sent; the third stays "0" while that level is hidden.
                fOut.put("event_subject_id", subjectId)
                fOut.put("event_sub_subject_id", subSubjectId)
                fOut.put("event_sub_subject_id2", subSubject2Id)


            } catch (e: JSONException) {
                // A put failure is only printed. The report is still sent with whatever fields
                // were added.
                e.printStackTrace()
            }

            var urlString = "${baseUrl}external_call.php"
            var connection: HttpURLConnection? = null
            try {
                connection = URL(urlString).openConnection() as HttpURLConnection
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.requestMethod = "POST"
                // The JSON body is written as UTF-8, and the writer is closed before the response
                // is read.
                connection.connect()
                val os = connection.outputStream
                val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                writer.write(fOut.toString())
                writer.close()
                os.close()
                // For an error status, getInputStream throws IOException, which the catch below
                // turns into an empty result.
                val stream: InputStream = connection!!.inputStream
                val response = BufferedReader(InputStreamReader(stream,"UTF-8"))

                var line: String? = ""
                var jsonstring = StringBuilder()
                var code = connection.responseCode.toString()
                Log.i("STATUS", code)
                Log.i("MSG", connection.responseMessage)
                // Log the request without the service secret
                val loggedParams = JSONObject(fOut.toString())
                loggedParams.remove("secret")
                Log.d("params",loggedParams.toString() )
                line = response.readLine()
                while (line != null) {
                    jsonstring.append(line + "\n")
                    line = response.readLine()
                }
                Log.d("JSONSTRING",jsonstring.toString())
                // The reply must parse as a JSON object with a status readable as int and a
                // call_number. If either is missing, the getter throws and result stays empty.
                returnedJSON = JSONObject(jsonstring.toString())
                returnedJSON.getInt("status")
                result = "" + returnedJSON.getString("call_number")

                connection!!.disconnect()
            }catch (e: Exception) {
                e.printStackTrace()
            }
            return  result
        }

        override fun onPostExecute(result: String?) {
            // Hides the overlay once the request has ended.
            progressDialog.setVisible(false)
            // A non-empty result is the call number. The success toast shows it and the activity
            // finishes, which runs onDestroy's preference cleanup. Otherwise the fields stay for a
            // retry.
            if(result!="") {
                Toast.makeText(
                    applicationContext,
                    "פניתך נשלחה בהצלחה, מספר הפניה שלך הוא: " + result,
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }else{
                Toast.makeText(
                    applicationContext,
                    "התרחשה שגיאה, אנא נסה שנית מאוחר יותר",
                    Toast.LENGTH_SHORT
                ).show()
            }

        }

        override fun onPreExecute() {
            super.onPreExecute()
            // The overlay appears before the background work starts, and onPostExecute hides it on
            // both outcomes.
            progressDialog.show()

        }
    }
}
