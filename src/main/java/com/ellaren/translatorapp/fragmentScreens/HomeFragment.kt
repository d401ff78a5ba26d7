/*
 * Serves the home screen, which sends the user to text, voice, chat, live-camera or OCR
 * translation, logging each choice through the analytics controller and navigating through the
 * interstitial-ad helper. The OCR button opens a dialog offering live camera, gallery or camera. A
 * gallery pick returns through a registered result launcher, while a camera capture returns
 * through the older onActivityResult. Both paths end in the cropper, whose result comes back to
 * onActivityResult. The cropped image is then run through ML Kit text recognition, and the
 * recognized text is passed on under the "text" key. When a permission is missing, the request is
 * made first, and onRequestPermissionsResult starts the pick once it is granted.
 */
package com.ellaren.translatorapp.fragmentScreens

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import com.ellaren.translatorapp.R
import com.ellaren.translatorapp.databinding.DialogOcrBinding
import com.ellaren.translatorapp.databinding.FragmentHomeBinding
import com.ellaren.translatorapp.utils.BaseFragment
import com.ellaren.translatorapp.utils.FireBaseAnalyticsController
import com.ellaren.translatorapp.utils.GlobalAds
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizerOptions
import com.theartofdev.edmodo.cropper.CropImage

class HomeFragment : BaseFragment<FragmentHomeBinding>() {
    private lateinit var ocrBuilder: AlertDialog.Builder
    private lateinit var ocrDialog: AlertDialog
    /**
     * Registered once in onClick and launched only by pickGallery; its callback hands the picked
     * image's URI to the cropper.
     */
    private lateinit var galleryActivityResult: ActivityResultLauncher<Intent>
    /**
     * Assigned by pickCamera to the MediaStore entry the camera app writes into, and read back
     * when the capture result with cameraImagePick arrives.
     */
    private lateinit var imageUri: Uri
    /**
     * These codes route callbacks: 200 and 400 are matched in onRequestPermissionsResult, and 1000
     * is matched in onActivityResult next to the cropper's own request code, which it must not
     * equal or both branches would run.
     */
    private val cameraRequestCode = 200
    private val galleryRequestCode = 400
    private val cameraImagePick = 1000
    private lateinit var ads: GlobalAds
    private lateinit var firebaseAnalyticsController: FireBaseAnalyticsController

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return getPersistentView(inflater, container, R.layout.fragment_home)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The flag is set before the setup runs, so a later onViewCreated for this instance skips
        // the ad setup, the listener binding and the launcher registration in onClick.
        if (!hasInitializedRootView) {
            hasInitializedRootView = true
            firebaseAnalyticsController = FireBaseAnalyticsController(context)
            ads = GlobalAds(requireContext())
            // Runs before onClick binds any listener, so every showInterstitialNav call below
            // happens after this setup.
            ads.initInterstitialNav()
            onClick()
        }
    }

    private fun onClick() {
        // Registered during onViewCreated, before the fragment can launch it; a RESULT_OK pick
        // starts the cropper with this fragment as the receiver, so the crop result lands in
        // onActivityResult.
        galleryActivityResult =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
            ) { result ->
                if (result != null && result.resultCode == Activity.RESULT_OK) {
                    val intent = result.data
                    CropImage.activity(intent?.data)
                        .start(requireContext(), this)
                }
            }
        // Each of the three translate buttons follows the same sequence: play the press animation,
        // log a distinct event name, then let the ad helper navigate by the given action id.
        binding.btnTranslateText.setOnClickListener {
            binding.btnTranslateText.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect,
                ),
            )
            firebaseAnalyticsController.setFireBaseAnalytics("home", "home", "home_to_textTranslate")
            ads.showInterstitialNav(
                requireView(),
                R.id.action_homeFragment_to_translateTextFragment,
            )
        }
        binding.btnTranslateVoice.setOnClickListener {
            binding.btnTranslateVoice.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect,
                ),
            )
            firebaseAnalyticsController.setFireBaseAnalytics(
                "home",
                "home",
                "home_to_voiceTranslate",
            )
            ads.showInterstitialNav(
                requireView(),
                R.id.action_homeFragment_to_translateVoiceFragment,
            )
        }
        binding.btnChat.setOnClickListener {
            binding.btnChat.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.btn_effect,
                ),
            )
            firebaseAnalyticsController.setFireBaseAnalytics("home", "home", "home_to_chatTranslate")
            ads.showInterstitialNav(
                requireView(),
                R.id.action_homeFragment_to_translateChatFragment,
            )
        }
        // Unlike the other buttons, this one does not navigate directly but opens the
        // source-choice dialog.
        binding.btnOcr.setOnClickListener {
            binding.btnOcr.startAnimation(AnimationUtils.loadAnimation(context, R.anim.btn_effect))
            firebaseAnalyticsController.setFireBaseAnalytics("home", "home", "home_to_ocrTranslate")
            showDialogOCR()
        }
    }

    private fun showDialogOCR() {
        // A new builder and dialog are created on every OCR tap, replacing the previous ocrDialog,
        // so the isShowing checks below act on the dialog from this call.
        ocrBuilder =
            AlertDialog.Builder(requireActivity())
        DataBindingUtil.inflate<DialogOcrBinding>(LayoutInflater.from(context), R.layout.dialog_ocr, null, false)
            .let { layout ->
                ocrBuilder.apply {
                    setView(layout.root)
                }
                ocrDialog = ocrBuilder.create()
                // Back presses and outside taps do not close the dialog, so it closes only through
                // one of its four buttons, each of which dismisses it.
                ocrDialog.setCancelable(false)
                if (ocrDialog.window != null) {
                    // A transparent window, so only the inflated layout's own background shows.
                    ocrDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
                layout.apply {
                    btnCancelOcrDialog.setOnClickListener {
                        if (ocrDialog.isShowing) {
                            ocrDialog.dismiss()
                        }
                    }
                    btnLiveOcrDialog.setOnClickListener {
                        if (ocrDialog.isShowing) {
                            ocrDialog.dismiss()
                        }
                        ads.showInterstitialNav(
                            requireView(),
                            R.id.action_homeFragment_to_liveCameraFragment,
                        )
                    }
                    // Without permission, this only asks for it and pickGallery runs later from
                    // onRequestPermissionsResult; in either case the dialog closes right away.
                    btnGalleryOcrDialog.setOnClickListener {
                        if (!checkGalleryPermission()) {
                            requestGalleryPermission()
                        } else {
                            pickGallery()
                        }
                        if (ocrDialog.isShowing) {
                            ocrDialog.dismiss()
                        }
                    }
                    // Mirrors the gallery button, but it checks the camera permission pair and
                    // calls pickCamera.
                    btnCameraOcrDialog.setOnClickListener {
                        if (!checkCameraPermission()) {
                            requestCameraPermission()
                        } else {
                            pickCamera()
                        }
                        if (ocrDialog.isShowing) {
                            ocrDialog.dismiss()
                        }
                    }
                }
                ocrDialog.show()
            }
    }

    // Request from gallery and camera
    private fun checkCameraPermission(): Boolean {
        // The camera path counts as permitted only when both CAMERA and WRITE_EXTERNAL_STORAGE are
        // granted; if either one is missing, the button asks again for both.
        val cameraPermission = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        val storagePermission = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        ) == PackageManager.PERMISSION_GRANTED
        return cameraPermission && storagePermission
    }

    private fun requestCameraPermission() {
        // CAMERA comes first in this array, so grantResults[0] in onRequestPermissionsResult is
        // the camera result alone.
        requestPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ),
            cameraRequestCode,
        )
    }

    private fun pickCamera() {
        // An empty MediaStore row is inserted first to get a content URI, and the camera app then
        // writes the full-size photo into it.
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "NewPic")
        values.put(MediaStore.Images.Media.DESCRIPTION, "Image to text")
        imageUri = requireContext().contentResolver
            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        // With EXTRA_OUTPUT set, the capture result carries no image data, so onActivityResult
        // crops from the stored imageUri instead.
        startActivityForResult(cameraIntent, cameraImagePick)
    }

    private fun checkGalleryPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.READ_EXTERNAL_STORAGE,
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestGalleryPermission() {
        requestPermissions(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            galleryRequestCode,
        )
    }

    private fun pickGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        galleryActivityResult.launch(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Only the first grant decides. For example, a camera request answered [GRANTED, DENIED]
        // still calls pickCamera. An empty grantResults, as from an interrupted request, shows no
        // message and does nothing.
        if (requestCode == cameraRequestCode) {
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickCamera()
                } else {
                    showMessage("Permission Denied")
                }
            }
        } else {
            if (requestCode == galleryRequestCode) {
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        pickGallery()
                    } else {
                        showMessage("Permission Denied")
                    }
                }
            }
        }
    }

    /**
     * Both checks run on every result: a camera capture starts the cropper, and the cropper's own
     * result later returns here and passes the second check.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A captured photo is at imageUri rather than in data, so the crop starts from that URI.
        if (resultCode == Activity.RESULT_OK && requestCode == cameraImagePick) {
            CropImage.activity(imageUri)
                .start(requireContext(), this)
        }
        // Results from both the gallery and camera paths meet here; a null data intent is ignored,
        // with no message.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (data != null) {
                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    val inputImage =
                        InputImage.fromFilePath(requireContext(), result.uri)
                    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                    // Recognition runs asynchronously. On success, the full recognized text is
                    // bundled and the ad helper navigates to the OCR translate screen. A failure
                    // shows the exception text. The complete listener closes the client after
                    // either outcome, since a new client is made for each crop.
                    recognizer.process(inputImage)
                        .addOnSuccessListener { task ->
                            val bundle = bundleOf("text" to task.text)

                            ads.showInterstitialNav(
                                requireView(),
                                R.id.action_homeFragment_to_translateOcrFragment,
                                bundle,
                            )
                        }
                        .addOnFailureListener { e -> showMessage(e.toString()) }
                        .addOnCompleteListener { recognizer.close() }
                } else {
                    // Any other non-OK code, such as a cancelled crop, shows nothing; only the
                    // cropper's error code shows its error text.
                    if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        showMessage(result.error.toString())
                    }
                }
            }
        }
    }
}
