/*
 * Runs the face scan screen, which either records a face template (enrollment) or checks the live
 * face against stored templates (verification). After the camera permission is granted and the
 * enrollment state is loaded from FaceRepository, CameraX binds the front camera to a preview and
 * an ImageCapture use case. A polling loop takes a still every QUALITY_INTERVAL_MS, builds a
 * template with FaceMatchingService and updates the on-screen face status and smoothed similarity.
 * The main button hands the capture and the screen's state holders to captureAndMatch;
 * handleEnroll and handleVerify cover the two modes, and captureFrame with imageProxyToBitmap
 * turns a capture into a bounded, upright Bitmap.
 */
package com.norremex.app.face

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.norremex.app.api.ApiClient
import com.norremex.app.face.engine.core.FaceMatchingService
import com.norremex.app.face.engine.util.FaceTemplateMatcher
import com.norremex.app.ui.theme.KartiniColors
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * The number of templates one enrollment session collects before it is saved; handleEnroll
 * compares the session size with it and the bottom bar draws one dot per sample. With 1, the first
 * successful capture completes enrollment.
 */
private const val ENROLL_SAMPLES_NEEDED = 1
private const val FRONTAL_THRESHOLD_DEG = 32f
/**
 * Passed to repo.verifyTemplate as the acceptance threshold, and also the lower bound for the
 * orange similarity colour in the bottom bar (55 and above is green).
 */
internal const val MATCH_THRESHOLD = 40
/**
 * Cap on the longer side of a decoded capture, in pixels, applied first by power-of-two
 * subsampling and then by exact scaling in imageProxyToBitmap.
 */
private const val MAX_FACE_DIM = 1024
/**
 * Pause between live-check iterations; the capture and template time come on top of it, so the
 * real period is longer.
 */
private const val QUALITY_INTERVAL_MS = 350L

/**
 * forceEnroll makes the screen start in enrollment mode even when the repository reports an
 * existing enrollment. Results leave only through onResult, which this function passes to
 * captureAndMatch, and onCancel.
 */
@Composable
fun FaceScanView(
    api: ApiClient,
    onCancel: () -> Unit,
    onResult: (FaceResult) -> Unit,
    forceEnroll: Boolean = false,
) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Both the engine and the repository are remembered, so recomposition reuses one instance each
    // for the lifetime of this composable.
    val engine = remember { FaceMatchingService(ctx) }
    val repo = remember { FaceRepository(api, ctx) }
    // One background thread receives every takePicture callback, so frame decoding runs off the
    // main thread and captures are handled one after another. It is handed to ServiceDisposer
    // together with the engine when the screen leaves composition.
    val executor: ExecutorService = remember { Executors.newSingleThreadExecutor() }

    // Seeded from the current permission so an already granted camera skips the request; the
    // launcher result overwrites it later.
    var hasCamPerm by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }

    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    val pendingFrame = remember { AtomicReference<Bitmap?>(null) }
    val busyState = remember { mutableStateOf(false) }
    // Several values are kept both as a MutableState object and as a delegated var: the composable
    // reads and writes through the var, while the state object itself is passed to captureAndMatch
    // so that function can update the same value from its coroutine.
    var busy by busyState
    val hintState = remember { mutableStateOf("Memeriksa data wajah…") }
    var hint by hintState
    var quality by remember { mutableIntStateOf(0) }
    var capturable by remember { mutableStateOf(false) }
    // -1 means no similarity has been computed yet (or the face was lost while verifying); the
    // bottom bar shows an ellipsis for it.
    var liveSimilarity by remember { mutableIntStateOf(-1) }
    // Sliding window of at most six per-frame scores used to take a median, so one bad frame does
    // not swing the displayed value.
    val recentSim = remember { mutableStateListOf<Int>() }
    var liveFaceDetected by remember { mutableStateOf(false) }
    // Latest template built by the live loop; its state holder is passed to captureAndMatch.
    val liveTemplateState = remember { mutableStateOf<String?>(null) }
    var liveTemplate by liveTemplateState
    // null while the enrollment state is still being loaded
    val enrollingState = remember { mutableStateOf<Boolean?>(null) }
    var enrolling by enrollingState
    // Templates gathered in the current enrollment session; it is cleared whenever a new session
    // starts (initial load or the re-record button).
    val sessionSamples = remember { mutableStateListOf<String>() }
    val enrollCountState = remember { mutableIntStateOf(0) }
    var enrollCount by enrollCountState
    // Loaded once at start from the local repository; the live loop scores each frame against
    // every entry while verifying.
    var storedTemplates by remember { mutableStateOf<List<String>>(emptyList()) }
    // Base64 JPEG of the stored sample face; when present, the camera area shows it as a
    // thumbnail.
    val samplePhotoState = remember { mutableStateOf<String?>(null) }
    var samplePhotoB64 by samplePhotoState

    // Writes the frame to the cache dir and returns its path, or "" on failure.
    val saveBasePhoto: (Bitmap) -> String = remember(ctx) {
        { bmp: Bitmap ->
            runCatching {
                // The millisecond timestamp gives each saved photo a new name in the cache
                // directory, so later saves do not overwrite earlier ones unless two happen in the
                // same millisecond.
                val file = File(ctx.cacheDir, "face_${System.currentTimeMillis()}.jpg")
                FileOutputStream(file).use { out ->
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }
                file.absolutePath
            }.getOrDefault("")
        }
    }

    // The result only updates hasCamPerm; recomposition then swaps the permission screen for the
    // camera screen.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> hasCamPerm = granted }

    // Asks once when the screen first appears; the button on the permission screen can ask again
    // after a refusal.
    LaunchedEffect(Unit) {
        if (!hasCamPerm) permLauncher.launch(Manifest.permission.CAMERA)
    }

    LaunchedEffect(Unit) {
        // If the enrollment lookup fails, the fallback state reports not enrolled and not
        // outdated, so the screen falls into enrollment mode rather than staying in preparing.
        // Each of the three loads fails independently: templates fall back to an empty list and
        // the sample photo to null.
        val state = runCatching { repo.enrollmentState() }
            .getOrElse { FaceRepository.EnrollmentState(false, false, "LOKAL") }
        storedTemplates = runCatching { repo.localTemplates() }.getOrDefault(emptyList())
        samplePhotoB64 = runCatching { repo.storedSamplePhoto() }.getOrNull()
        // Resets any leftover session so the first capture counts as sample 1.
        sessionSamples.clear()
        enrollCount = 0
        // forceEnroll overrides a stored enrollment, so the user records again even when templates
        // exist. Set last: it ends preparing and enables the button, so a press can't add a sample
        // that the resets above would then clear.
        enrolling = forceEnroll || !state.enrolled
        // The branches are checked in order, so forceEnroll wins over an outdated or valid
        // enrollment, and the outdated warning wins over the normal verify prompt.
        hint = when {
            forceEnroll -> "Rekam ulang wajah — hadapkan wajah lalu tekan tombol"
            state.outdated -> "Data wajah lama perlu direkam ulang (keamanan)"
            state.enrolled -> "Hadapkan wajah lurus ke kamera"
            else -> "Hadapkan wajah lalu tekan tombol untuk merekam"
        }
    }

    DisposableEffect(Unit) {
        // A DisposableEffect block must end with its onDispose result, so ServiceDisposer supplies
        // the cleanup that runs when this screen leaves composition.
        ServiceDisposer(this, engine, executor)
    }

    // Returning here means the camera, the live loop and the rest of the UI are not composed until
    // the permission is granted; their Unit-keyed effects then start on the first composition
    // after the grant.
    if (!hasCamPerm) {
        Column(
            modifier = Modifier.fillMaxSize().background(KartiniColors.brandGreenDeep),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Izin kamera diperlukan", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { permLauncher.launch(Manifest.permission.CAMERA) },
                colors = ButtonDefaults.buttonColors(containerColor = KartiniColors.brandOrange),
            ) { Text("Izinkan") }
            TextButton(onClick = onCancel) { Text("Batal") }
        }
        // Everything below runs only with camera permission.
        return
    }

    // Periodic live preview check: face presence and, when verifying, similarity to stored templates.
    LaunchedEffect(Unit) {
        // The loop lives until the composable leaves composition and its scope is cancelled;
        // runCatching around each iteration keeps one failed frame from ending it.
        while (true) {
            runCatching {
                val capture = imageCapture
                // An iteration is skipped while the camera is not yet bound, while a
                // button-triggered capture is running (busy), and while the enrollment state is
                // still loading.
                if (capture != null && !busy && enrolling != null) {
                    val bitmap = runCatching { captureFrame(capture, executor) }.getOrNull()
                    if (bitmap != null) {
                        // A null template, or an exception from the engine, is treated as no face
                        // in frame and goes to the else branch.
                        val template = runCatching { engine.captureTemplate(bitmap) }.getOrNull()
                        if (template != null) {
                            liveTemplate = template
                            liveFaceDetected = true
                            capturable = true
                            // Any frame that yields a template marks the face as capturable at
                            // full quality, so the frame border and button turn green.
                            quality = 100
                            // Similarity is computed only in verification mode and only when
                            // stored templates exist; negative match scores are dropped before
                            // averaging.
                            if (enrolling == false && storedTemplates.isNotEmpty()) {
                                val scores = storedTemplates
                                    .map { FaceTemplateMatcher.matchScore(template, it) }
                                    .filter { it >= 0.0 }
                                if (scores.isNotEmpty()) {
                                    // Averages the better half of the scores, rounded up, so one
                                    // poor stored template does not pull the result down. Example:
                                    // scores [80, 60, 50, 30] give topN = ceil(4/2) = 2 and avg =
                                    // (80+60)/2 = 70; five scores give topN = 3; one or two scores
                                    // give topN = 1.
                                    val topN = if (scores.size == 1) 1 else ceil(scores.size / 2.0).toInt()
                                    val avg = scores.sortedDescending().take(topN).sum() / topN
                                    // avg is a Double, so toInt truncates (72.9 becomes 72) before
                                    // clamping to 0..100.
                                    recentSim.add(avg.toInt().coerceIn(0, 100))
                                    if (recentSim.size > 6) recentSim.removeAt(0)
                                    // Median of the recent scores smooths frame-to-frame jitter.
                                    val sorted = recentSim.sorted()
                                    val n = sorted.size
                                    // Example: a window [70, 60, 80, 75] sorts to [60, 70, 75,
                                    // 80]; n = 4 is even, so the median is (70+75)/2 = 72 with
                                    // integer division. With five entries it is simply sorted[2].
                                    val median = if (n % 2 == 1) sorted[n / 2]
                                    else (sorted[n / 2 - 1] + sorted[n / 2]) / 2
                                    liveSimilarity = median.coerceIn(0, 100)
                                }
                            }
                        } else {
                            liveFaceDetected = false
                            capturable = false
                            // Only verification resets the similarity; the recentSim window is
                            // kept, so the next detected frame still blends with the earlier
                            // scores.
                            if (enrolling == false) liveSimilarity = -1
                        }
                        // The engine is finished with the frame at this point, so its pixel memory
                        // is freed now instead of waiting for garbage collection.
                        runCatching { bitmap.recycle() }
                    }
                }
            }
            delay(QUALITY_INTERVAL_MS)
        }
    }

    // Restarts whenever face detection or the mode changes and rewrites the hint only while
    // verifying; in enrollment mode the hint set by the loader or capture flow stays.
    LaunchedEffect(liveFaceDetected, enrolling) {
        if (enrolling == false) {
            hint = if (liveFaceDetected) "Hadapkan wajah lurus ke kamera" else "Posisikan wajah Anda di dalam bingkai"
        }
    }

    // True until the enrollment loader assigns enrolling; it keeps the main button disabled and
    // the title on the preparing text.
    val preparing = enrolling == null

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Top bar ───────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.65f), Color.Black.copy(alpha = 0.2f), Color.Transparent),
                    )
                )
                .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val title = when {
                preparing -> "Menyiapkan…"
                enrolling == true -> "Rekam Wajah"
                else -> "Verifikasi Wajah"
            }
            Text(title, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Surface(
                shape = RoundedCornerShape(50),
                color = Color.White.copy(alpha = 0.2f),
            ) {
                Text(
                    hint,
                    color = Color.White,
                    fontSize = 12.5.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                )
            }
        }

        // ── Camera ────────────────────────────────────────
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // The factory runs once when the view is created, so the camera is bound once per
            // PreviewView, not on every recomposition.
            AndroidView(
                factory = { context ->
                    PreviewView(context).also { previewView ->
                        val future = ProcessCameraProvider.getInstance(context)
                        // getInstance completes asynchronously; the listener runs on the main
                        // executor because binding to the lifecycle must happen on the main
                        // thread.
                        future.addListener({
                            val provider = future.get()
                            val preview = Preview.Builder().build().also {
                                it.setSurfaceProvider(previewView.surfaceProvider)
                            }
                            val capture = ImageCapture.Builder()
                                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                                .build()
                            // Publishing the use case into state is what lets the live loop and
                            // the button start capturing.
                            imageCapture = capture
                            try {
                                // Unbinding first clears any use cases left from an earlier
                                // binding, so the front camera is bound with only this preview and
                                // capture; binding errors are swallowed and leave the preview
                                // blank.
                                provider.unbindAll()
                                provider.bindToLifecycle(
                                    lifecycle,
                                    CameraSelector.DEFAULT_FRONT_CAMERA,
                                    preview,
                                    capture,
                                )
                            } catch (_: Throwable) {}
                        }, ContextCompat.getMainExecutor(context))
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )

            if (samplePhotoB64 != null) {
                // Keyed on the Base64 string, so the decode runs again only when the stored photo
                // changes; a bad string or undecodable bytes give null, which shows the text
                // placeholder instead.
                val sampleBitmap = remember(samplePhotoB64) {
                    runCatching {
                        val bytes = Base64.decode(samplePhotoB64, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }.getOrNull()
                }
                Column(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 12.dp, top = 12.dp)
                        .wrapContentSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .border(2.dp, KartiniColors.brandGreenSoft, RoundedCornerShape(14.dp))
                            .background(Color.White.copy(alpha = 0.1f)),
                    ) {
                        if (sampleBitmap != null) {
                            Image(
                                bitmap = sampleBitmap.asImageBitmap(),
                                contentDescription = "Sample wajah tersimpan",
                                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Text(
                                "Sample",
                                modifier = Modifier.align(Alignment.Center),
                                color = Color.White,
                                fontSize = 10.sp,
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = Color.Black.copy(alpha = 0.55f),
                    ) {
                        Text(
                            "Sample tersimpan",
                            color = Color.White,
                            fontSize = 9.sp,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                }
            }

            BoxWithConstraints(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The face guide takes 72% of the width and 66% of the height, capped at 300 by
                // 380 dp. Example: on a 360 dp wide area the width is min(259.2, 300) = 259.2 dp.
                val frameWidth = minOf(maxWidth * 0.72f, 300.dp)
                val frameHeight = minOf(maxHeight * 0.66f, 380.dp)
                // Verification greens the border on detection alone; enrollment greens it when the
                // frame is capturable. While preparing, enrolling is null and the border stays
                // white.
                val frameColor = when {
                    enrolling == false && liveFaceDetected -> KartiniColors.brandGreenSoft
                    enrolling == true && capturable -> KartiniColors.brandGreenSoft
                    else -> Color.White.copy(alpha = 0.7f)
                }
                Box(
                    Modifier
                        .size(frameWidth, frameHeight)
                        .clip(RoundedCornerShape(50))
                        .border(3.dp, frameColor, RoundedCornerShape(50))
                )
            }
        }

        // ── Bottom bar (pinned above system nav) ──────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f), Color.Black.copy(alpha = 0.85f)),
                    )
                )
                .navigationBarsPadding()
                .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The sample counter appears only in enrollment mode; a dot is filled for each index
            // below enrollCount, so with 1 of 1 the single dot is green.
            if (enrolling == true) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Sample: $enrollCount/$ENROLL_SAMPLES_NEEDED", color = Color.White, fontSize = 13.sp)
                    Spacer(Modifier.width(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        repeat(ENROLL_SAMPLES_NEEDED) { index ->
                            Box(
                                Modifier
                                    .size(10.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (enrollCount > index) KartiniColors.brandGreenSoft
                                        else Color.White.copy(alpha = 0.35f)
                                    )
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }

            Surface(
                shape = RoundedCornerShape(50),
                color = Color.White.copy(alpha = 0.14f),
            ) {
                // Verification shows the smoothed similarity; enrollment and preparing both show
                // the quality figure.
                if (enrolling == false) {
                    Row(
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Kemiripan (live)", color = Color.White.copy(alpha = 0.85f), fontSize = 12.5.sp)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            if (liveSimilarity < 0) "…" else "$liveSimilarity%",
                            color = when {
                                // Colour bands: 55 and above green, MATCH_THRESHOLD (40) to 54
                                // orange, below that white. Example: 48% shows orange.
                                liveSimilarity >= 55 -> KartiniColors.brandGreenSoft
                                liveSimilarity >= MATCH_THRESHOLD -> KartiniColors.brandOrangeSoft
                                else -> Color.White
                            },
                            fontSize = 22.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Kualitas Wajah", color = Color.White.copy(alpha = 0.85f), fontSize = 12.5.sp)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            "$quality%",
                            color = when {
                                // A capturable frame wins over the quality number; otherwise 60%
                                // or more turns orange.
                                capturable -> KartiniColors.brandGreenSoft
                                quality >= 60 -> KartiniColors.brandOrangeSoft
                                else -> Color.White
                            },
                            fontSize = 22.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            Button(
                onClick = {
                    val capture = imageCapture
                    if (capture != null) {
                        // busy is set before launching, so the button disables and the live loop
                        // pauses for the whole capture. captureAndMatch's finally block clears it
                        // even on the early return or an exception.
                        busy = true
                        // Launched in the composition scope, so leaving the screen cancels an
                        // unfinished capture along with the live loop.
                        scope.launch {
                            captureAndMatch(
                                capture, executor, engine, repo, sessionSamples, saveBasePhoto, onResult,
                                hintState, enrollingState, enrollCountState, samplePhotoState,
                                liveTemplateState, busyState,
                            )
                        }
                    }
                },
                enabled = !busy && !preparing,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (capturable) KartiniColors.brandGreen else KartiniColors.brandOrange,
                    contentColor = Color.White,
                    disabledContainerColor = KartiniColors.olive.copy(alpha = 0.5f),
                    disabledContentColor = Color.White,
                ),
            ) {
                // While busy, the button is both disabled and shows a spinner, so repeated presses
                // during one capture are not possible.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text("Memproses…", fontWeight = FontWeight.Bold)
                } else {
                    Text(
                        if (enrolling == true) "Rekam Sample Wajah" else "Verifikasi & Absen",
                        fontSize = 15.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            if (enrolling == false) {
                // Switches to enrollment locally without calling the repository, so stored
                // templates stay in use until a new enrollment is saved.
                TextButton(onClick = {
                    sessionSamples.clear()
                    enrollCount = 0
                    enrolling = true
                    hint = "Rekam ulang wajah"
                }) { Text("Rekam ulang wajah", color = Color.White) }
            }
            TextButton(onClick = onCancel) { Text("Batal") }
        }
    }
}

/**
 * Adds one sample to the session per call and saves only when the session reaches
 * ENROLL_SAMPLES_NEEDED; exactly one of onFail, onProgress or onEnrolled is reported per call,
 * except when a repository call throws, since exceptions pass through to the caller. A failed
 * detection or template adds nothing to the session.
 */
internal suspend fun handleEnroll(
    bitmap: Bitmap,
    service: FaceMatchingService,
    repo: FaceRepository,
    sessionSamples: MutableList<String>,
    saveBasePhoto: (Bitmap) -> String,
    onProgress: (String) -> Unit,
    onEnrolled: (String) -> Unit,
    onFail: (String) -> Unit,
) {
    // Detection runs first so its face result can be reused to build the template; the engine's
    // own error text is preferred over the generic message.
    val detection = service.detectFace(bitmap)
    val face = detection.face
    if (!detection.faceDetected || face == null) {
        onFail(detection.error ?: "Wajah tidak terdeteksi. Posisikan wajah di dalam bingkai.")
        return
    }
    val template = service.captureTemplateWithFace(bitmap, face)
    if (template == null) {
        onFail("Template wajah gagal dibentuk. Posisikan wajah lebih jelas & dekat.")
        return
    }
    // The sample is kept before the count check, so progress survives across button presses; the
    // caller clears the list to start over.
    sessionSamples.add(template)
    if (sessionSamples.size < ENROLL_SAMPLES_NEEDED) {
        onProgress("Sample ${sessionSamples.size}/$ENROLL_SAMPLES_NEEDED tersimpan. Ambil sample berikutnya.")
        return
    }
    // Photo encoding and the cache file use the frame of the last sample only.
    val photoB64 = bitmap.toBase64Jpeg()
    val photoPath = saveBasePhoto(bitmap)
    // saveBasePhoto returns an empty string on failure, so the cache step is skipped and
    // enrollment still continues.
    if (photoPath.isNotBlank()) repo.cacheBasePhoto(photoPath)
    // toList hands the repository a separate copy, so later clearing of sessionSamples does not
    // change what was enrolled.
    repo.enrollTemplates(sessionSamples.toList(), photoB64)
    onEnrolled(photoB64)
}

/**
 * Returns null after setting a hint for each rejected probe; only a single detected face with a
 * usable template reaches the repository, whose decision is returned as is.
 */
internal suspend fun handleVerify(
    bitmap: Bitmap,
    service: FaceMatchingService,
    repo: FaceRepository,
    hint: (String) -> Unit,
): VerifyDecision? {
    // One probe gives detection, face count and template from a single pass over the bitmap.
    val probe = service.buildProbe(bitmap)
    if (!probe.faceDetected) {
        hint(probe.message ?: "Wajah tidak terdeteksi")
        return null
    }
    // More than one face is rejected before matching, so a template is never compared while
    // someone else is in frame.
    if (probe.faceCount > 1) {
        hint("Pastikan hanya satu wajah yang terlihat di kamera.")
        return null
    }
    val template = probe.template
    if (template == null) {
        hint("Template wajah gagal dibentuk. Posisikan lebih dekat & lurus.")
        return null
    }
    return repo.verifyTemplate(template, MATCH_THRESHOLD)
}

/**
 * Bridges the callback API of takePicture to a suspend call; the callback runs on the given
 * executor, and a capture error resumes with null instead of throwing.
 */
internal suspend fun captureFrame(capture: ImageCapture, executor: Executor): Bitmap? =
    suspendCancellableCoroutine { cont ->
        capture.takePicture(executor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val bitmap = imageProxyToBitmap(image)
                // The ImageProxy is closed after its bytes are copied, since ImageCapture needs
                // the buffer back for later captures; the Bitmap does not depend on it.
                image.close()
                cont.resume(bitmap)
            }

            override fun onError(exception: ImageCaptureException) {
                cont.resume(null)
            }
        })
    }

/**
 * Turns an in-memory capture into an upright Bitmap whose longer side is at most MAX_FACE_DIM; any
 * failure, including an undecodable buffer, returns null.
 */
private fun imageProxyToBitmap(image: ImageProxy): Bitmap? {
    try {
        // The capture is JPEG by default, so the first plane holds the whole compressed image.
        val buffer = image.planes[0].buffer
        val size = buffer.remaining()
        val bytes = ByteArray(size)
        buffer.get(bytes)
        // Decoding with inJustDecodeBounds reads only the dimensions, which choose the subsampling
        // before the full decode allocates pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, size, bounds)
        val options = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, MAX_FACE_DIM)
            // RGB_565 uses two bytes per pixel, half of ARGB_8888.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        var bmp = BitmapFactory.decodeByteArray(bytes, 0, size, options) ?: return null
        val rotation = image.imageInfo.rotationDegrees
        // Rotation uses the capture's rotationDegrees, so the face is upright before detection; 90
        // or 270 degrees swap width and height.
        if (rotation != 0) bmp = bmp.rotate(rotation.toFloat())
        val maxDim = max(bmp.width, bmp.height)
        // Subsampling only halves, so an exact scale finishes the job. Example: 4000x3000 decodes
        // at sample 2 as 2000x1500, then scale 1024/2000 = 0.512 gives 1024x768; 1920x1080 gets
        // sample 1 and scales to 1024x576.
        if (maxDim > MAX_FACE_DIM) {
            val scale = MAX_FACE_DIM.toFloat() / maxDim
            val scaled = Bitmap.createScaledBitmap(
                bmp,
                (bmp.width * scale).toInt().coerceAtLeast(1),
                (bmp.height * scale).toInt().coerceAtLeast(1),
                true,
            )
            // The unscaled bitmap is released at once; only the scaled copy is returned.
            bmp.recycle()
            return scaled
        }
        return bmp
    } catch (_: Throwable) {
        return null
    }
}

/**
 * Returns the largest power of two that keeps both sides at least reqDim after division, so the
 * decode never drops below the cap and the final scale only shrinks.
 */
private fun calculateInSampleSize(width: Int, height: Int, reqDim: Int): Int {
    var sample = 1
    var w = width
    var h = height
    // Both sides must stay at reqDim or more. Example: 4000x3000 with 1024 halves once to
    // 2000x1500 (1000 < 1024 stops it), giving 2; a 1000-pixel side never enters the loop and
    // gives 1.
    while (w / 2 >= reqDim && h / 2 >= reqDim) {
        w /= 2
        h /= 2
        sample *= 2
    }
    return sample
}

private fun imageProxyToGrayscale(image: ImageProxy): Bitmap? {
    try {
        val plane = image.planes[0]
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val width = image.width
        val height = image.height
        val total = width * height
        val gray = ByteArray(total)
        val row = ByteArray(rowStride)
        for (y in 0 until height) {
            buffer.position(y * rowStride)
            buffer.get(row, 0, min(rowStride, buffer.remaining()))
            for (x in 0 until width) {
                gray[y * width + x] = row[x * pixelStride]
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(total)
        for (i in 0 until total) {
            val v = gray[i].toInt() and 0xFF
            pixels[i] = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        val rotation = image.imageInfo.rotationDegrees
        if (rotation == 0) return bitmap
        return bitmap.rotate(rotation.toFloat())
    } catch (_: Throwable) {
        return null
    }
}

/**
 * Rotates about the origin; createBitmap moves the result back into positive coordinates, and the
 * filter flag smooths the resampling.
 */
private fun Bitmap.rotate(degrees: Float): Bitmap {
    val matrix = Matrix().apply { postRotate(degrees) }
    // Returns a new bitmap; the receiver is not recycled here.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/**
 * quality is the JPEG compression level from 0 to 100.
 */
private fun Bitmap.toBase64Jpeg(quality: Int = 80): String {
    val out = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, quality, out)
    // NO_WRAP leaves out line breaks, so the string is one continuous line that can go straight
    // into a payload or back through Base64.decode.
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
