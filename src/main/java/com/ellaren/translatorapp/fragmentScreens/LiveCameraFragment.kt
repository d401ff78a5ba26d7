/*
 * Shows the camera preview on a SurfaceView, runs text recognition on preview frames and puts the
 * recognised text in textLive. The Translate button passes that text on through navigation. The
 * camera opens in onResume or when permission is granted, and is released in onPause and
 * onDestroyView. The preview starts once both the camera and the surface exist, from whichever of
 * startCamera and surfaceCreated runs second. camera, previewSize and recognising are shared
 * between these lifecycle calls and the frame callback.
 */
package com.ellaren.translatorapp.fragmentScreens

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.ellaren.translatorapp.R
import com.ellaren.translatorapp.databinding.FragmentLiveCameraBinding
import com.ellaren.translatorapp.utils.BaseFragment
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizerOptions

@Suppress("DEPRECATION")
class LiveCameraFragment : BaseFragment<FragmentLiveCameraBinding>(), SurfaceHolder.Callback,
    Camera.PreviewCallback {
    /**
     * Null whenever the camera is closed. startCamera checks it, so the camera is never opened
     * twice.
     */
    private var camera: Camera? = null
    /**
     * Read when the camera opens; each frame is decoded at this size.
     */
    private var previewSize: Camera.Size? = null
    // One frame is recognised at a time; frames arriving meanwhile are skipped.
    private var recognising = false
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    /**
     * registerForActivityResult requires registration before the fragment is created, hence a
     * property initializer. A grant that arrives while the fragment is not resumed is picked up by
     * onResume.
     */
    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startCamera() else showMessage("Permission Denied")
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return getPersistentView(inflater, container, R.layout.fragment_live_camera)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!hasInitializedRootView) {
            hasInitializedRootView = true
            // Lets surfaceCreated start the preview once the surface exists.
            binding.surfaceLive.holder.addCallback(this)
            binding.btnTranslateLive.setOnClickListener {
                it.startAnimation(AnimationUtils.loadAnimation(context, R.anim.btn_effect))
                val text = binding.textLive.text.toString().trim()
                if (text.isEmpty()) {
                    showMessage("No Text Found")
                } else {
                    // The trimmed text travels under the key "text".
                    findNavController().navigate(R.id.action_liveCameraFragment_to_translateOcrFragment, bundleOf("text" to text))
                }
            }
            // A user who already granted the permission gets no prompt, and onResume opens the
            // camera.
            if (!hasCameraPermission()) cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onResume() {
        super.onResume()
        if (hasCameraPermission()) startCamera()
    }

    override fun onPause() {
        releaseCamera()
        super.onPause()
    }

    override fun onDestroyView() {
        releaseCamera()
        super.onDestroyView()
    }

    private fun hasCameraPermission() = ContextCompat.checkSelfPermission(
        requireContext(),
        Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED

    private fun startCamera() {
        // Both the permission callback and onResume may call this. The isResumed check keeps an
        // early grant from opening the camera in the background.
        if (camera != null || !isResumed) return
        // Camera.open returns null when there is no back-facing camera and throws when the camera
        // cannot be opened, for example while it is in use. Both cases end in the message below.
        val cam = try {
            Camera.open()
        } catch (e: RuntimeException) {
            null
        }
        if (cam == null) {
            showMessage("Camera not available")
            return
        }
        camera = cam
        previewSize = cam.parameters.previewSize
        cam.setPreviewCallback(this)
        startPreview()
    }

    private fun startPreview() {
        val cam = camera ?: return
        try {
            // Stopping first lets this run again after startCamera has already started a preview.
            cam.stopPreview()
            cam.setPreviewDisplay(binding.surfaceLive.holder)
            cam.startPreview()
        } catch (e: Exception) {
            // No surface yet: surfaceCreated starts the preview.
        }
    }

    private fun releaseCamera() {
        camera?.apply {
            // The frame callback is cleared first, so no frame is delivered after release.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) = startPreview()

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The camera stays open, and the next surfaceCreated restarts the preview.
        camera?.stopPreview()
    }

    override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
        val size = previewSize ?: return
        if (data == null || recognising) return
        val image = try {
            // NV21 is the default preview format. At 640x480 a frame is 640*480*3/2 = 460800
            // bytes. A frame that InputImage rejects is dropped.
            InputImage.fromByteArray(data, size.width, size.height, 0, InputImage.IMAGE_FORMAT_NV21)
        } catch (e: IllegalArgumentException) {
            return
        }
        // Set before the task starts and cleared in the complete listener, which runs after both
        // success and failure.
        recognising = true
        recognizer.process(image)
            .addOnSuccessListener { result -> binding.textLive.text = result.text }
            .addOnFailureListener { e -> if (isAdded) showMessage(e.toString()) }
            .addOnCompleteListener { recognising = false }
    }
}
