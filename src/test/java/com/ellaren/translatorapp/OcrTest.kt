/*
 * Tests text reading from pictures end to end: home's OCR dialog leads to camera, gallery or live
 * camera, then to the crop screen and recognition, and finally to the OCR translation screen. Test
 * images are drawn with Java AWT as white PNGs or grey frames holding two lines of English.
 * Recognised text is compared after words() collapses its whitespace. start() resets state before
 * every test: downloaded translation models and stored favourites and history are deleted, and
 * English to Spanish is saved before MainActivity is built. The system's side of each exchange
 * (camera, picker, crop screen, permission dialog) is played by answering the intent the app
 * started through answer().
 */
package com.ellaren.translatorapp

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity.RESULT_OK
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.navigation.Navigation
import com.ellaren.translatorapp.fragmentScreens.LiveCameraFragment
import com.ellaren.translatorapp.utils.SharedPreferences
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.theartofdev.edmodo.cropper.CropImageActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** Home's OCR dialog, the OCR screen and the live camera, on pictures of printed English made here. */
@RunWith(RobolectricTestRunner::class)
class OcrTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lines = arrayOf("The house is very big", "and the garden is green")
    /**
     * The two lines as one single-spaced string, the form words() reduces recognised text to.
     */
    private val read = lines.joinToString(" ")
    private lateinit var main: MainActivity

    @Before
    fun start() {
        val models = RemoteModelManager.getInstance()
        // Model records persist across tests in the process, so each test starts with none
        // downloaded and must answer the download dialog.
        models.getDownloadedModels(TranslateRemoteModel::class.java).result.forEach { models.deleteDownloadedModel(it) }
        // The database outlives each test's application here: rows other tests stored are removed first.
        runBlocking { repo.deleteAllFavRepo(); repo.deleteAllHistoryRepo() }
        SharedPreferences(app).run {
            setDialogFlag(false); setValueString("firstLanguage", "English"); setValueString("secondLanguage", "Spanish")
        }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /**
     * Each call moves the main looper's simulated clock on by 1100 ms, running whatever becomes
     * due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
    /**
     * Polls up to 400 times with 50 ms real sleeps, about 20 s in all, draining the main looper
     * between checks. Recognition and database work finish off the main thread. The test fails
     * with "timed out" if the condition never holds.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(400) { if (what()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertTrue("timed out", what())
    }
    /**
     * Defaults to the activity's view tree; dialog buttons live in the dialog's own window, so
     * callers pass its decor view.
     */
    private fun click(id: Int, root: View = main.window.decorView) { root.findViewById<View>(id).performClick(); idle() }
    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun spinner(id: Int) = main.findViewById<Spinner>(id).selectedItem.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun started() = shadowOf(main).nextStartedActivity
    private fun at() = Navigation.findNavController(main, R.id.navHostFragment).currentDestination!!.id
    /**
     * Recognised text may break lines or repeat spaces. Splitting on any whitespace run and
     * rejoining with single spaces turns "The house is very big\nand the garden is green" into the
     * read string.
     */
    private fun words(s: String) = s.split(Regex("\\s+")).joinToString(" ")
    /**
     * A getter, so every read goes through the current application's repository.
     */
    private val repo get() = (app as TranslatorApp).repositoryAppScope

    /** Opens the OCR dialog from home and taps one of its buttons. */
    private fun ocr(button: Int) {
        click(R.id.btnOcr)
        val dialog = ShadowDialog.getLatestDialog()
        click(button, dialog.window!!.decorView)
        // Each dialog button is expected to close the dialog before acting.
        assertFalse(dialog.isShowing)
    }

    /** Black text drawn large on white, one grey byte a pixel (drawn with the JDK, so it needs no Android graphics). */
    private fun picture(w: Int, h: Int, vararg text: String) = BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY).also {
        it.createGraphics().run {
            color = java.awt.Color.WHITE; fillRect(0, 0, w, h)
            // The font size is a sixteenth of the width: 62 px for the 1000-px PNG.
            color = java.awt.Color.BLACK; font = Font(Font.SANS_SERIF, Font.PLAIN, w / 16)
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            // Line i sits on baseline h*(i+2)/5. For a 400-px image that puts the two lines at 160
            // and 240 px, both inside the picture.
            text.forEachIndexed { i, line -> drawString(line, 20, h * (i + 2) / 5) }
        }
    }
    /**
     * A 1000×400 PNG holding the given lines; with no lines it is a blank white picture.
     */
    private fun png(vararg text: String) = ByteArrayOutputStream().also { ImageIO.write(picture(1000, 400, *text), "png", it) }.toByteArray()

    /** Plays the system: hands an activity's result back to the app's activity. */
    private fun answer(intent: Intent, code: Int, data: Intent?) { shadowOf(main).receiveResult(intent, code, data); idle() }

    /** Plays the crop screen the app started and hands its result back. */
    private fun crop() {
        val intent = started()
        // Builds the crop activity from the intent the app started and forwards its result code
        // and intent as if the crop screen had finished.
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, intent).setup().get()
        answer(intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    private fun pickFromGallery(vararg text: String) {
        // The picked picture is written to the cache directory and returned to the app as a file
        // Uri.
        val file = File(app.cacheDir, "picked.png").apply { writeBytes(png(*text)) }
        ocr(R.id.btnGalleryOcrDialog)
        val pick = started()
        assertEquals(Intent.ACTION_PICK, pick.action)
        answer(pick, RESULT_OK, Intent().setData(Uri.fromFile(file)))
        crop()
        waitFor { at() == R.id.translateOcrFragment }
    }

    @Test
    fun cameraPhotoIsCroppedReadAndHandedToOcrScreen() {
        click(R.id.btnOcr)
        // Cancel closes the dialog without starting anything.
        click(R.id.btnCancelOcrDialog, ShadowDialog.getLatestDialog().window!!.decorView)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Both permissions are granted up front, so the camera option starts capture with no
        // permission request.
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE)
        ocr(R.id.btnCameraOcrDialog)
        val capture = started()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The camera app writes the photo where EXTRA_OUTPUT points.
        val photo = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Robolectric's content resolver serves the PNG bytes when the app opens that Uri.
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { png(*lines).inputStream() }
        // Capture returns no data intent; the app reads the photo from the Uri it supplied.
        answer(capture, RESULT_OK, null)
        crop()
        waitFor { at() == R.id.translateOcrFragment }
        assertEquals(read, words(text(R.id.sourceTextOcr)))
    }

    @Test
    fun ocrScreenIdentifiesTranslatesAndKeepsTheResult() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        pickFromGallery(*lines)
        assertEquals(read, words(text(R.id.sourceTextOcr)))
        // The language is identified after the text is shown, so the source spinner has to be
        // awaited. The result spinner keeps the saved Spanish.
        waitFor { spinner(R.id.sourceSpinnerOcr) == "English" }
        assertEquals("Spanish", spinner(R.id.resultSpinnerOcr))
        click(R.id.btnTranslateOcr)
        // The Spanish model is not downloaded, so Translate asks first; Yes downloads it and
        // translates.
        click(R.id.btnYesDownDialog, ShadowDialog.getLatestDialog().window!!.decorView)
        waitFor { text(R.id.resultOcr).isNotEmpty() }
        val result = text(R.id.resultOcr)
        // Only key words are checked, not the whole wording of the translation.
        assertTrue(result, result.contains("casa") && result.contains("jardín"))
        waitFor { runBlocking { repo.getAllHistoryRepo.first() }.isNotEmpty() }
        runBlocking { repo.getAllHistoryRepo.first() }.single().run {
            // The single history row holds the result with the upper-case codes EN and ES.
            assertEquals(listOf(result, "EN", "ES"), listOf(resultTxtHistoryModel, fromLangHistoryModel, toLangHistoryModel))
        }
        click(R.id.shareOcr)
        assertEquals(result, started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        click(R.id.copyOcr)
        assertEquals(result, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        click(R.id.favOcr)
        waitFor { runBlocking { repo.getAllFavRepo.first() }.singleOrNull()?.resultTxtFavModel == result }
    }

    @Test
    fun liveCameraReadsOneFrameAtATimeAndHandsTheTextOn() {
        shadowOf(app).grantPermissions(CAMERA)
        ocr(R.id.btnLiveOcrDialog)
        assertEquals(R.id.liveCameraFragment, at())
        // Before any frame has been read there is no text, so translate only toasts.
        click(R.id.btnTranslateLive)
        assertEquals("No Text Found", toast())
        val live = main.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
            .childFragmentManager.primaryNavigationFragment as LiveCameraFragment
        // Reads the fragment's private camera field by reflection so preview frames can be fed to
        // it.
        val camera = LiveCameraFragment::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(live) as Camera
        assertTrue(shadowOf(camera).isPreviewing)
        // NV21 frames at the preview size: the picture's grey levels as the Y plane, neutral colour after.
        val size = camera.parameters.previewSize
        // An NV21 frame is width*height luma bytes followed by half as many chroma bytes, and the
        // signed byte -128 is 128, the neutral chroma value. A 640×480 preview, for example, gives
        // 307200 grey bytes plus 153600 chroma bytes.
        val show = { text: Array<String> ->
            val grey = (picture(size.width, size.height, *text).raster.dataBuffer as DataBufferByte).data
            shadowOf(camera).invokePreviewCallback(grey + ByteArray(grey.size / 2) { -128 })
        }
        show(lines)
        waitFor { words(text(R.id.textLive)) == read }
        // A frame arriving while one is being read is skipped.
        show(arrayOf())
        // This frame arrives while the blank one is still being read, so only the blank frame's
        // empty text is shown.
        show(lines)
        waitFor { text(R.id.textLive).isEmpty() }
        // After two real seconds and an idle the text is still empty, so the skipped frame was
        // never read later.
        Thread.sleep(2000)
        idle()
        assertEquals("", text(R.id.textLive))
        show(lines)
        waitFor { words(text(R.id.textLive)) == read }
        // With text read, translate navigates to the OCR screen and carries the text with it.
        click(R.id.btnTranslateLive)
        assertEquals(R.id.translateOcrFragment, at())
        assertEquals(read, words(text(R.id.sourceTextOcr)))
    }

    /** Plays the system's permission dialog: answers the request the app started with these results. */
    private fun permissionAnswer(granted: Boolean): List<String> {
        val ask = started()
        // The answer copies the request intent and adds a results array of the same length as the
        // requested names, all granted or all denied.
        val names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        val results = IntArray(names.size) { if (granted) PERMISSION_GRANTED else PERMISSION_DENIED }
        answer(ask, RESULT_OK, Intent(ask).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        return names.toList()
    }

    @Test
    fun missingPermissionsAreAskedAndDenialShowsAMessage() {
        // Each OCR option paired with the permissions it must request, in order.
        val cases = listOf(
            R.id.btnGalleryOcrDialog to listOf(READ_EXTERNAL_STORAGE),
            R.id.btnCameraOcrDialog to listOf(CAMERA, WRITE_EXTERNAL_STORAGE),
            R.id.btnLiveOcrDialog to listOf(CAMERA),
        )
        for ((button, asked) in cases) {
            // Reset so a toast from an earlier case cannot satisfy this case's check.
            ShadowToast.reset()
            ocr(button)
            assertEquals(asked, permissionAnswer(false))
            assertEquals("Permission Denied", toast())
            // After a denial nothing is started.
            assertNull(started())
        }
        // Granted on asking, the picker starts.
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        ocr(R.id.btnGalleryOcrDialog)
        permissionAnswer(true)
        assertEquals(Intent.ACTION_PICK, started().action)
    }

    @Test
    fun cropErrorAndPictureWithoutTextAreReported() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        ocr(R.id.btnGalleryOcrDialog)
        // An empty result intent leaves the crop screen with no image. Its error is shown as a
        // toast and the app stays on home.
        answer(started(), RESULT_OK, Intent())
        crop()
        assertEquals("java.lang.IllegalArgumentException: No image to crop", toast())
        assertEquals(R.id.homeFragment, at())
        // A blank picture reaches the OCR screen with empty text. Identification then fails and
        // the result shows the not-detectable string.
        pickFromGallery()
        assertEquals("", text(R.id.sourceTextOcr))
        waitFor { toast() == "Can't identify language" }
        assertEquals(app.getString(R.string.notDetectable), text(R.id.resultOcr))
    }
}
