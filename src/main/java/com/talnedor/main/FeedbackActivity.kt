/*
 * Collects a feedback message and up to three screenshots, then hands them to an email composer.
 * Tapping one of the three image cards runs a storage-permission check and then opens a gallery
 * picker with that card's request code (101, 102 or 103). The same code comes back through
 * onRequestPermissionsResult or onActivityResult, which use it to pick the slot whose Uri and
 * thumbnail get filled. The radio buttons set isFeedback, which chooses the email subject. Submit
 * gathers the non-null slot Uris in slot order. init must run before any listener is attached,
 * because every view field starts null and is dereferenced with !!.
 */
package com.talnedor.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.talnedor.R
import com.talnedor.utils.RealPathUtil
import com.talnedor.utils.Utils
import com.bumptech.glide.Glide

class FeedbackActivity : BaseActivity(), View.OnClickListener {

    private var rbFeedBack: RadioButton? = null
    private var rbSuggestion: RadioButton? = null
    /**
     * Starts true, matching the initial dark tint on the Feedback button. When true the email
     * subject is "Feedback"; when false it is "Issue".
     */
    private var isFeedback = true
    private var cardSubmit: CardView? = null

    private var cardImg1: CardView? = null
    private var cardImg2: CardView? = null
    private var cardImg3: CardView? = null

    private var imgSS1: ImageView? = null
    private var imgSS2: ImageView? = null
    private var imgSS3: ImageView? = null

    /**
     * Content Uris returned by the picker, one per slot and null until picked; submit attaches
     * only the non-null ones.
     */
    private var pathImage1: Uri? = null
    private var pathImage2: Uri? = null
    private var pathImage3: Uri? = null

    /**
     * These codes double as slot ids. Each one travels through both the permission request and the
     * picker activity, so either result can be routed back to its slot.
     */
    private val IMAGE_SELECTION_1 = 101
    private val IMAGE_SELECTION_2 = 102
    private val IMAGE_SELECTION_3 = 103

    /**
     * If the permission is already granted, the picker opens at once. Otherwise checkPermission
     * chooses between a rationale dialog and a direct request, passing action along as the request
     * code.
     */
    private fun checkIfPermissionAllowed(action: Int) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            selectImageFromGallery(action)
        } else {
            checkPermission(action)
        }
    }

    /**
     * reqCode is the slot's request code and is passed unchanged as the permission request code.
     */
    private fun checkPermission(reqCode: Int) {
        //check the version of Android. If lower than 23 skip checking permission as not required
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            selectImageFromGallery(reqCode)
            return
        }
        //1. check permissions
        val result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // When access is not granted, the picker is not opened here. It opens later from
        // onRequestPermissionsResult, keyed by the same reqCode.
        if (result != PackageManager.PERMISSION_GRANTED){
            //2.asking permission if not granted
            //if user has already seen and may be need explanation so inform him
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                )) {
                val alertBuilder = AlertDialog.Builder(activity)
                alertBuilder.setTitle("Need Storage Permission")
                alertBuilder.setMessage("This app needs storage permission.")
                alertBuilder.setPositiveButton("Grant"
                ) { dialog, which ->
                    dialog.cancel()
                    // The request made from the dialog keeps reqCode, so the result still
                    // identifies which slot asked.
                    ActivityCompat.requestPermissions(
                        activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), reqCode
                    )
                }
                // Cancel only dismisses the dialog; no request is made and the slot stays empty.
                alertBuilder.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
                val alert = alertBuilder.create()
                alert.show()
            } else {
                //asking permission first time
                ActivityCompat.requestPermissions(
                    activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), reqCode
                )
            }
        } else {
            selectImageFromGallery(reqCode)
        }
    }

    private fun init() {

        rbFeedBack = findViewById(R.id.rbFeedBack)
        rbSuggestion = findViewById(R.id.rbSuggestion)
        cardSubmit = findViewById(R.id.cardSubmit)

        cardImg1 = findViewById(R.id.cardImg1)
        cardImg2 = findViewById(R.id.cardImg2)
        cardImg3 = findViewById(R.id.cardImg3)

        imgSS1 = findViewById(R.id.imgSS1)
        imgSS2 = findViewById(R.id.imgSS2)
        imgSS3 = findViewById(R.id.imgSS3)

    }

    /**
     * Tries the external image store first. If starting that picker throws, it retries with the
     * internal store, and if that also throws, a snackbar tells the user. cardSubmit serves only
     * as the snackbar anchor, so init must have run.
     */
    private fun selectImageFromGallery(reqCode: Int) {
        try {
            val intent = Intent()
            //pick an image from the external media store
            intent.data = Uri.parse("content://media/external/images/media")
            intent.action = Intent.ACTION_PICK
            startActivityForResult(intent, reqCode)
        } catch (e: Exception) {
            try {
                //if the external picker doesn't open, try the internal media store
                val intent = Intent(Intent.ACTION_PICK, Uri.parse("content://media/internal/images/media"))
                startActivityForResult(intent, reqCode)
            } catch (ex: Exception) {
                Utils.showSnackBar(activity, cardSubmit!!, "Your phone does not have any gallery APP, please download from play store")
            }
        }
    }

    /**
     * Builds a two-state tint list in which both states get the same parsed colour, so the button
     * is tinted with that one colour. Below Lollipop nothing changes, and Color.parseColor throws
     * on a malformed string.
     */
    private fun setColorsToRadioButtons(color: String, v: RadioButton?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val colorStateList = ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.textColorSecondary),
                    intArrayOf(android.R.attr.colorAccent)
                ),
                intArrayOf( Color.parseColor(color)
                    ,Color.parseColor(color)
                )
            )
            v!!.buttonTintList = colorStateList
        }
    }

    /**
     * Only OK results that carry a data Intent are handled, and a null data Uri returns early. The
     * content Uri is stored for the email, while Glide loads the thumbnail from the resolved real
     * path. Codes 101 and 102 fill slots 1 and 2, and every other code lands in slot 3. An
     * exception while resolving the path is printed and leaves the slot unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null && resultCode == Activity.RESULT_OK) {
            try {
                val uri = data.data ?: return
                val realPath = RealPathUtil.getRealPath(this, uri)
                if (requestCode == IMAGE_SELECTION_1) {
                    pathImage1 = uri
                    Glide.with(this).load(realPath).into(imgSS1!!)
                } else if (requestCode == IMAGE_SELECTION_2) {
                    pathImage2 = uri
                    Glide.with(this).load(realPath).into(imgSS2!!)
                } else {
                    pathImage3 = uri
                    Glide.with(this).load(realPath).into(imgSS3!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.cardSubmit -> {

                val body = findViewById<AppCompatEditText>(R.id.edtMessage)
                // A message of only whitespace counts as empty, e.g. "   " trims to "" and stops
                // the submit with a snackbar.
                if(body.text.toString().trim().isEmpty()){
                    Utils.showSnackBar(activity, cardSubmit!!, "Edit box is empty.")
                    return
                }
                // Slots are added in order 1, 2, 3 and empty ones are skipped, so picking only
                // slots 1 and 3 gives a two-element list.
                val arrayList = ArrayList<Uri>()
                if (pathImage1 != null) {
                    arrayList.add(pathImage1!!)
                }
                if (pathImage2 != null) {
                    arrayList.add(pathImage2!!)
                }
                if (pathImage3 != null) {
                    arrayList.add(pathImage3!!)
                }
                val type = if (isFeedback) "Feedback" else "Issue"
                val emailBody = findViewById<AppCompatEditText>(R.id.edtMessage)
                // The trimmed message is read again from the same edit box and passed, with the
                // Uri list and the subject, to the shared email helper.
                Utils.openEmailWithUri(activity, "feedback@example.com", type, emailBody.text.toString().trim(), arrayList)
            }
            R.id.cardImg1 -> {
                checkIfPermissionAllowed(IMAGE_SELECTION_1)
            }
            R.id.cardImg2 -> {
                checkIfPermissionAllowed(IMAGE_SELECTION_2)
            }
            R.id.cardImg3 -> {
                checkIfPermissionAllowed(IMAGE_SELECTION_3)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        // The toolbar becomes the action bar with an up arrow, and its title and subtitle are
        // blanked.
        setSupportActionBar(findViewById(R.id.toolbar_feedback))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar_feedback).title = ""
        findViewById<Toolbar>(R.id.toolbar_feedback).subtitle = ""

        // Views must be bound before the tint calls and listener setup below, which dereference
        // them with !!.
        init()

        setColorsToRadioButtons("#353535", rbFeedBack)
        setColorsToRadioButtons("#979797", rbSuggestion)
        // The checked branch darkens its button and sets isFeedback, while the unchecked branch
        // only greys it. So isFeedback changes only when a button becomes checked.
        rbFeedBack!!.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                isFeedback = true
                rbFeedBack!!.setTextColor(Color.parseColor("#353535"))
                setColorsToRadioButtons("#353535", rbFeedBack)
            } else {
                rbFeedBack!!.setTextColor(Color.parseColor("#979797"))
                setColorsToRadioButtons("#979797", rbFeedBack)
            }
        }

        rbSuggestion!!.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                isFeedback = false
                rbSuggestion!!.setTextColor(Color.parseColor("#353535"))
                setColorsToRadioButtons("#353535", rbSuggestion)
            } else {
                rbSuggestion!!.setTextColor(Color.parseColor("#979797"))
                setColorsToRadioButtons("#979797", rbSuggestion)
            }
        }

        // All four cards share onClick, which dispatches on the view id.
        cardSubmit!!.setOnClickListener(this)
        cardImg1!!.setOnClickListener(this)
        cardImg2!!.setOnClickListener(this)
        cardImg3!!.setOnClickListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow acts like back, and the call still falls through to the superclass.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        //open the gallery once storage access has been granted
        val result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The grant arrays are not read; the permission is checked again instead. If it is
        // granted, the picker opens for requestCode, which is the slot code sent by
        // checkPermission. A denial does nothing.
        if (result == PackageManager.PERMISSION_GRANTED){
            selectImageFromGallery(requestCode)
        }
    }
}
