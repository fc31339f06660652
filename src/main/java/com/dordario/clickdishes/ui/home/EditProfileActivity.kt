/*
 * Shows the signed-in customer's profile and lets them change the name and photo. The screen has
 * two modes driven by isEditing. In view mode the name is disabled and the button reads edit. In
 * edit mode tapping the photo opens the image picker and the button saves. A picked image goes
 * through a storage permission request if one is needed, then an oval 1:1 crop, then is shown and
 * encoded into displayImage. saveProfile sends the trimmed name and that string, and on success
 * refills the views from AppSession and returns to view mode. Pressing back while there are
 * unsaved changes asks before discarding them.
 */
package com.dordario.clickdishes.ui.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.constants.Timeouts
import app.data.AppSession
import app.util.BitmapUtil
import app.util.KeyboardUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.UpdateProfileRequest
import com.dordario.clickdishes.network.response.LoginResponse
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_edit_profile.*

class EditProfileActivity: BaseActivity() {

    // Base64 of the cropped photo, set once the bitmap reaches the view; null means no new photo
    // was picked. It is sent as imageUrl on save.
    private var displayImage: String? = null

    // Becomes true when the action button is pressed in view mode; it returns to false only after
    // a successful save.
    private var isEditing: Boolean = false

    // Holds the picked image while the read permission is requested, so onRequestPermissionsResult
    // can start the crop with it.
    private var mCropImageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        setHomeActionBar(
            getString(R.string.view_profile),
            R.drawable.ic_back_black
        )

        // In view mode a tap on the photo does nothing.
        image.setOnClickListener {
            if (isEditing)
                CropImage.startPickImageActivity(this)
        }

        action_button.setOnClickListener {
            if (isEditing){
                saveProfile()
            }else{
                isEditing = true
                setMode(isEditing)
            }
        }

        setUserDetails()
        // The screen always starts in view mode with the stored session values.
        setMode(isEditing)
    }

    private fun setUserDetails(){
        AppSession.Instance.customer.run{
            this@EditProfileActivity.name.setText(this.name)
            // A null phone number shows as empty text.
            view_phone.text = fullPhoneNumber ?: ""
            // A null or empty URL skips loading and leaves the image the layout defines.
            if (!TextUtils.isEmpty(imageUrl)) {
                Glide.with(this@EditProfileActivity)
                    .load(this.imageUrl)
                    .apply(RequestOptions().placeholder(R.drawable.ic_user).circleCrop())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(image)
            }
        }
    }

    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // image picked from the chooser
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // If reading this URI needs storage permission, the crop waits for the answer to
            // request 201; otherwise it starts at once.
            val imageUri = CropImage.getPickImageResultUri(this, data)
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                mCropImageUri = imageUri
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 201)
            } else {
                startCropImageActivity(imageUri)
            }
        }

        // image returned from the crop screen
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri

                // setImage both shows the cropped image and fills displayImage.
                setImage(resultUri)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.error
            }
        }
    }


    override fun onBackPressed() {
        // The name is trimmed before comparing, as saveProfile trims it too. For example, "Ann "
        // against a stored "Ann" counts as unchanged and leaves without a dialog.
        if(isEditing && (name.text.toString().trim() != AppSession.Instance.customer.name || displayImage != null)){
            // While the activity is finishing or destroyed, no dialog is shown and the back press
            // is dropped.
            if (!isFinishing && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed)) {
                AlertDialog.Builder(this)
                    .setMessage(R.string.discard_changes)
                    .setPositiveButton(R.string.discard, DialogInterface.OnClickListener { _, _ ->
                        super.onBackPressed()
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
        }else{
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 201) {
            // The crop starts only when a URI was stored and the first result is a grant. A denied
            // or cancelled request, which can give empty results, shows the toast and drops the
            // picked image.
            if (mCropImageUri != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri)
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun startCropImageActivity(imageUri: Uri?) {
        // The crop result comes back to onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
            .setCropShape(CropImageView.CropShape.OVAL)
            .setAspectRatio(1, 1)
            .start(this)
    }

    // Only updates the views; it never writes the isEditing field, so callers set the field first
    // and pass it in.
    private fun setMode(isEditing: Boolean){
        title = getString(if (isEditing) R.string.edit_profile else R.string.view_profile)
        name.isEnabled = isEditing
        image_edit.visibility = if (isEditing) View.VISIBLE else View.GONE
        image_tint.visibility = if (isEditing) View.VISIBLE else View.GONE
        action_button.text = getString(if (isEditing) R.string.save else R.string.edit)
        if (isEditing) {
            // Puts the cursor at the end of the current name before showing the keyboard.
            name.setSelection(name.text.length)
            KeyboardUtils.showKeyboard(name)
        }
    }

    // displayImage changes only when Glide delivers the bitmap, after the view has shown it.
    private fun setImage(uri: Uri) {
        Glide.with(this)
            .asBitmap()
            .load(uri)
            .into(object : BitmapImageViewTarget(image) {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    super.onResourceReady(resource, transition)
                    displayImage = BitmapUtil.toBase64(resource)
                }
            })
    }

    private fun saveProfile() {
        // Surrounding spaces are never saved, matching the comparison in onBackPressed.
        val trimmedName = name.text.toString().trim()
        UserService.create().updateProfile(
            UpdateProfileRequest(
                name = trimmedName,
                imageUrl = displayImage
            )
        )
        .timeout(10L, Timeouts.timeUnit)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : NetworkObserver<LoginResponse>(showProgress = true, switchableProgressBar = this@EditProfileActivity){
            // The response is not read; the views are refilled from AppSession. Clearing
            // displayImage means the uploaded photo no longer counts as an unsaved change.
            override fun onSuccess(response: LoginResponse) {
                displayImage = null
                setUserDetails()
                isEditing = false
                setMode(isEditing)
            }
        })
    }

}
