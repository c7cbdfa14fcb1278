/*
 * Runs passive face liveness capture: each camera frame goes both to a segment video recorder and
 * to a face detector. A capture, started by the detector's auto-capture callback or the manual
 * button, takes a photo, stops the camera, collects the video segments and hands photo and videos
 * to the coordinator's upload manager. Screen state lives in remembered Compose state, and the
 * top-level helpers reach it through getter and setter lambdas, so callbacks that run later still
 * read and write live values. While the upload state is Idle the camera overlay shows. Otherwise a
 * status sheet shows, and its retry paths rebuild the pipeline through restartCameraAndDetection.
 */
package me.didit.sdk.features.face.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import me.didit.sdk.CameraLens
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.core.network.CameraErrorCodes
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.CaptureCrashMarker
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.document.camera.CameraPreview
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.camera.ZoomSnapshotOverlay
import me.didit.sdk.features.document.camera.rememberCameraZoomController
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.components.FaceFrameOverlay
import me.didit.sdk.features.face.detection.FaceDetectionManager
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.features.sandbox.ui.SandboxBanner
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.CameraSystemBarOverride
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Shared by the first camera setup and by restartCameraAndDetection: the number of milliseconds
 * between enabling frame processing and starting the video recorder.
 */
private const val PASSIVE_FACE_CAMERA_RESTART_DELAY_MS = 1000L

/**
 * The two index parameters are accepted but never read. This function owns the camera manager,
 * recorder and detector and their lifetimes, while capture results, upload and navigation go
 * through the coordinator.
 */
@Composable
fun PassiveFaceCaptureScreen(
    coordinator: FaceCoordinator,
    @Suppress("UNUSED_PARAMETER") currentFeatureIndex: Int,
    @Suppress("UNUSED_PARAMETER") totalFeatures: Int
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as Compose state, so each change in the upload manager recomposes the screen and
    // relaunches the effect keyed on it below.
    val uploadState by coordinator.uploadManager.state.collectAsState()
    // Idle is the only state in which the camera overlay and top bar are drawn; any other value,
    // such as Success or Error, swaps in the status sheet.
    val isSheetExpanded = uploadState == FaceUploadState.Idle

    // Disarm the crash marker once the upload reaches an outcome
    LaunchedEffect(uploadState) {
        // Success and Error disarm the marker armed by capturePhoto; any other state leaves it as
        // it is.
        when (uploadState) {
            is FaceUploadState.Success, is FaceUploadState.Error -> CaptureCrashMarker.disarmCurrentProcess(context)
            else -> Unit
        }
    }

    // Keyed on Unit, so it runs once when the screen leaves composition; this disarms the marker
    // even when no upload outcome was reached, for example after back navigation during a capture.
    DisposableEffect(Unit) {
        onDispose { CaptureCrashMarker.disarmCurrentProcess(context) }
    }

    // Receives true only while the camera view is showing, that is while the upload is Idle.
    CameraSystemBarOverride(isSheetExpanded)

    // Privacy mode blurs the camera preview: facePrivacyModeEnabled OR AGE_ESTIMATION step
    val stepData = DiditSdk.getSessionStepData()
    // A null step data gives neither privacy mode nor audio recording.
    val isPrivacyMode = (stepData?.facePrivacyModeEnabled == true)
        || stepData?.currentStep == SessionCurrentStep.AGE_ESTIMATION
    // Audio recording from session step data
    val isAudioRecordingEnabled = stepData?.faceAudioRecordingEnabled == true

    // Permission state
    var hasCameraPermission by remember {
        // Seeded from the current grant, so an already-permitted camera starts without waiting on
        // the launcher; the launcher callback overwrites it later.
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }

    // UI state
    var isCapturing by remember { mutableStateOf(false) }
    // Set by the manual-button timer, by the no-auto-detection branch and by
    // restartCameraAndDetection; cleared by a camera switch.
    var showManualCaptureButton by remember { mutableStateOf(false) }
    // Counts watchdog restarts. It keys the watchdog effect, so each increment schedules another
    // timed check. It is reset by a camera switch and by both restart callbacks of the status
    // sheet.
    var cameraRecoveryAttempts by remember { mutableIntStateOf(0) }
    // Keeps the CAMERA_RECOVERED_AFTER_STALL event to at most one per recovery cycle; it is
    // cleared wherever the attempt count is reset.
    var hasReportedCameraRecovery by remember { mutableStateOf(false) }
    // Counter passed to CameraPreview. It is incremented by the watchdog and by the restart
    // lambdas that the capture and retry paths receive.
    var cameraRestartSignal by remember { mutableIntStateOf(0) }
    // A missing SDK configuration falls back to the defaults.
    val configuration = DiditSdk.getConfiguration() ?: Configuration.DEFAULT
    // Initial camera follows the configured default liveness camera.
    val initialUseFrontCamera = configuration.defaultLivenessCamera == CameraLens.FRONT

    // Empty until the loading effect below fills it; the switch control stays hidden while the
    // list has fewer than two entries.
    var availableCameras by remember { mutableStateOf<List<CameraOption>>(emptyList()) }
    // Null until the camera list loads; it is the key for the cameraManager remember.
    var selectedCamera by remember { mutableStateOf<CameraOption?>(null) }
    var showCameraMenu by remember { mutableStateOf(false) }

    // Runs once. It picks the first option whose facing matches the configured default, or else
    // the first option. With an empty list, selectedCamera stays null and the default-selector
    // manager stays in use.
    LaunchedEffect(Unit) {
        val cameras = CameraManager.availableCameraOptions(context)
        availableCameras = cameras
        selectedCamera = cameras.firstOrNull { it.isFront == initialUseFrontCamera }
            ?: cameras.firstOrNull()
    }

    // Managers — cameraManager is recreated when selectedCamera changes.
    // Keyed on the selected option, so a new CameraManager is built on every switch, and every
    // effect keyed on cameraManager relaunches against it. Until the camera list loads,
    // selectedCamera is null and a manager on the default front or back selector is used. The
    // later selection replaces it even when it points at the same lens.
    val cameraManager = remember(selectedCamera) {
        selectedCamera?.let {
            CameraManager(context, it.selector, it.isFront)
        } ?: CameraManager(
            context,
            if (initialUseFrontCamera) {
                androidx.camera.core.CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
                androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA
            },
            initialUseFrontCamera
        )
    }
    val cameraZoomController = rememberCameraZoomController(cameraManager)
    // Remembered without a key, so one recorder outlives camera switches and retries; the audio
    // flag is read only on first composition.
    val videoRecorder = remember { VideoSegmentRecorder(context, isAudioRecordingEnabled) }
    // Also unkeyed: switches and retries clean up and reinitialise the same detector rather than
    // replace it.
    val faceDetectionManager = remember { FaceDetectionManager() }

    // State observations
    val currentInstruction by faceDetectionManager.currentInstruction.collectAsState()
    val isAutoDetectionEnabled by faceDetectionManager.isAutoDetectionEnabled.collectAsState()
    // Read from the current manager, so after a switch it follows the new manager's flag; it feeds
    // the watchdog, the recovery report and the overlay.
    val isFirstFrameReceived by cameraManager.isFirstFrameReceived.collectAsState()

    // Permissions launcher
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        permissions[Manifest.permission.CAMERA]?.let { granted ->
            hasCameraPermission = granted

            // A denial is logged. When the request held only RECORD_AUDIO, there is no CAMERA
            // entry, and hasCameraPermission is left unchanged.
            if (!granted) {
                EventService.cameraErrorLog(
                    apiErrorCode = CameraErrorCodes.NO_PERMISSIONS_GIVEN,
                    step = SessionEventStep.FACE_PASSIVE_LIVENESS,
                    component = SessionEventComponent.FACE_CAMERA,
                    metadata = mapOf("permission" to "CAMERA")
                )
            }
        }
    }

    // Request permissions
    LaunchedEffect(Unit) {
        // The camera and, when enabled, the microphone are collected into one list so a single
        // launcher call requests both.
        val permissionsToRequest = mutableListOf<String>()

        if (!hasCameraPermission) {
            permissionsToRequest.add(Manifest.permission.CAMERA)
        }

        // Audio is requested only when the session step enables audio recording and the permission
        // is not yet granted.
        if (isAudioRecordingEnabled) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionsToRequest.add(Manifest.permission.RECORD_AUDIO)
            }
        }

        // Nothing is launched when every needed permission is already held; the screen then
        // proceeds on the seeded hasCameraPermission.
        if (permissionsToRequest.isNotEmpty()) {
            permissionLauncher.launch(permissionsToRequest.toTypedArray())
        }
    }

    // Manual button timer, driven by FaceDetectionManager.manualButtonDelay.
    LaunchedEffect(hasCameraPermission, cameraManager) {
        // Relaunched for each new manager, so after a camera switch, which hides the button, the
        // full delay starts over.
        if (!hasCameraPermission) return@LaunchedEffect
        kotlinx.coroutines.delay(faceDetectionManager.manualButtonDelay)
        // If a capture is already running when the delay ends, the button stays hidden.
        if (!isCapturing) {
            showManualCaptureButton = true
        }
    }

    // Setup camera and start recording; video recording starts 1s after frame processing.
    LaunchedEffect(hasCameraPermission, cameraManager) {
        // Runs again for each new manager and installs the frame handler on it. The recorder and
        // the detector both receive every frame, so the video covers the same frames the detector
        // sees.
        if (hasCameraPermission) {
            // Setup face detection on camera frames
            cameraManager.setFrameHandler { bitmap, timestamp, frameWidth, frameHeight, rotationDegrees ->
                videoRecorder.processFrame(bitmap)
                faceDetectionManager.processFrame(bitmap, timestamp, frameWidth, frameHeight, rotationDegrees)
            }

            // Start face detection
            cameraManager.setFrameProcessingEnabled(true)

            // If the effect is cancelled during this delay, because permission or the manager
            // changed, the recorder is not started in this run.
            kotlinx.coroutines.delay(PASSIVE_FACE_CAMERA_RESTART_DELAY_MS)

            // Start video recording (seamless)
            videoRecorder.start()
        }
    }

    // Keyed like the setup effect, so after a camera switch, which cleaned up the detector, the
    // detector is initialised again and its callback is re-registered.
    LaunchedEffect(hasCameraPermission, cameraManager) {
        if (!hasCameraPermission) return@LaunchedEffect

        // Initialize auto-detection
        faceDetectionManager.initialize(context)

        // The flag is read once, after initialize returns. The registered callback captures this
        // run's cameraManager, so a later switch depends on this effect relaunching to register it
        // again.
        if (faceDetectionManager.isAutoDetectionEnabled.value) {
            faceDetectionManager.setOnAutoCapture {
                capturePhoto(
                    isAuto = true,
                    isCapturing = { isCapturing },
                    setIsCapturing = { isCapturing = it },
                    setShowManualButton = { showManualCaptureButton = it },
                    cameraManager = cameraManager,
                    videoRecorder = videoRecorder,
                    faceDetectionManager = faceDetectionManager,
                    coordinator = coordinator,
                    scope = scope,
                    context = context,
                    restartCamera = { cameraRestartSignal += 1 }
                )
            }
        } else {
            // Without auto-detection, the manual button appears at once instead of after the
            // timer.
            if (!isCapturing) {
                showManualCaptureButton = true
            }
            // Report WORKER_SERVICE_ERROR only when a failure reason is known.
            val failureReason = faceDetectionManager.autoDetectionFailureReason
            // The error is sent only with a known reason; otherwise there is just a log line when
            // SDK logging is on.
            if (failureReason != null) {
                EventService.cameraErrorLog(
                    apiErrorCode = CameraErrorCodes.WORKER_SERVICE_ERROR,
                    step = SessionEventStep.FACE_PASSIVE_LIVENESS,
                    component = SessionEventComponent.FACE_CAMERA,
                    message = failureReason,
                    metadata = mapOf("api_level" to Build.VERSION.SDK_INT)
                )
            } else if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[PassiveFaceCaptureScreen] Auto-detection not active; manual capture only")
            }
        }
    }

    // Watchdog: restart the camera session when no first frame arrives in time.
    val cameraInitTimeoutMs = 3000L
    // With a 3000 ms timeout and 3 attempts, the session is restarted at most three times, about 3
    // s, 6 s and 9 s after start. CAMERA_TIMEOUT is logged only on the third attempt. After that
    // the check stops incrementing.
    val maxCameraRecoveryAttempts = 3
    // Keyed on the attempt count, so each increment starts a new wait. The first-frame flag is
    // read after the delay, so a frame that arrives at any point during the wait cancels the
    // restart.
    LaunchedEffect(hasCameraPermission, cameraManager, cameraRecoveryAttempts) {
        if (!hasCameraPermission) return@LaunchedEffect
        kotlinx.coroutines.delay(cameraInitTimeoutMs)
        if (!isFirstFrameReceived && cameraRecoveryAttempts < maxCameraRecoveryAttempts) {
            cameraRecoveryAttempts += 1
            if (SdkLogger.isEnabled) {
                Log.w(
                    "DiditSDK",
                    "[PassiveFaceCaptureScreen] Camera stuck — attempting recovery ($cameraRecoveryAttempts/$maxCameraRecoveryAttempts)"
                )
            }
            if (cameraRecoveryAttempts == maxCameraRecoveryAttempts) {
                EventService.cameraErrorLog(
                    apiErrorCode = CameraErrorCodes.CAMERA_TIMEOUT,
                    step = SessionEventStep.FACE_PASSIVE_LIVENESS,
                    component = SessionEventComponent.FACE_CAMERA,
                    message = "Camera preview did not receive first frame before timeout",
                    metadata = mapOf(
                        "recovery_attempt" to cameraRecoveryAttempts,
                        "max_recovery_attempts" to maxCameraRecoveryAttempts
                    )
                )
            }
            // A restart is requested on every attempt, including the one that logs the timeout.
            cameraRestartSignal += 1
        }
    }

    // Fires when the first-frame flag becomes true. It reports only a start that needed at least
    // one watchdog restart, and only once until a switch or a retry clears the flag.
    LaunchedEffect(isFirstFrameReceived) {
        if (isFirstFrameReceived && cameraRecoveryAttempts != 0 && !hasReportedCameraRecovery) {
            hasReportedCameraRecovery = true
            EventService.cameraErrorLog(
                apiErrorCode = CameraErrorCodes.CAMERA_RECOVERED_AFTER_STALL,
                step = SessionEventStep.FACE_PASSIVE_LIVENESS,
                component = SessionEventComponent.FACE_CAMERA,
                message = "Camera preview started only after restarting the CameraX session",
                metadata = mapOf(
                    "recovery_attempt" to cameraRecoveryAttempts,
                    "max_recovery_attempts" to maxCameraRecoveryAttempts
                )
            )
        }
    }

    // The manager in use when the screen leaves, which a camera switch or the camera list replaces.
    val latestCameraManager by rememberUpdatedState(cameraManager)
    // Keyed on Unit, so it runs only when the screen leaves composition; reading
    // latestCameraManager there reaches the manager from the latest composition, not the one
    // captured first.
    DisposableEffect(Unit) {
        onDispose {
            // Release frame processing, the recorder and the detector
            latestCameraManager.setFrameProcessingEnabled(false)
            videoRecorder.cleanup()
            faceDetectionManager.cleanup()
        }
    }

    // Mark face step rendered for analytics
    LaunchedEffect(Unit) {
        // Keyed on Unit: one event each time the screen enters composition, not one per
        // recomposition.
        EventService.stepRendered(SessionEventStep.FACE_PASSIVE_LIVENESS)
    }

    // Switching camera resets the capture pipeline and recovery state
    fun switchCamera(option: CameraOption) {
        // Picking the active option again does nothing, so it neither rebuilds the manager nor
        // discards a capture in progress.
        if (selectedCamera?.id == option.id) return
        // Tears down the old pipeline. The effects keyed on cameraManager then install the
        // handler, restart recording and reinitialise detection on the new manager.
        cameraManager.stopSession()
        videoRecorder.cleanup()
        faceDetectionManager.cleanup()
        coordinator.clearCapturedData()
        cameraRecoveryAttempts = 0
        hasReportedCameraRecovery = false
        isCapturing = false
        showManualCaptureButton = false
        // Set last: this change rebuilds cameraManager on the next recomposition.
        selectedCamera = option
    }

    // UI Layout
    Box(modifier = Modifier.fillMaxSize()) {
        // Camera preview
        if (hasCameraPermission) {
            // On API 31 (S) and later, the preview is blurred by 20 dp, and the same modifier is
            // passed to the zoom snapshot overlay drawn over it.
            val previewModifier = Modifier.then(if (isPrivacyMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Modifier.blur(20.dp) else Modifier)
            // The third argument is cameraRestartSignal, so each increment from the watchdog or a
            // restart path reaches the preview; the trailing lambda is empty.
            CameraPreview(
                cameraManager,
                Modifier.fillMaxSize().then(previewModifier),
                cameraRestartSignal
            ) { }

            ZoomSnapshotOverlay(
                cameraZoomController.zoomSnapshot,
                previewModifier
            )

            // Below API 31 no blur modifier is applied, so a black scrim at 75% opacity covers the
            // preview instead.
            if (isPrivacyMode && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.75f))
                )
            }
        } else {
            // Black background until camera permission is granted
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            )
        }

        // Face frame + instructions overlay (shared component)
        if (isSheetExpanded) {
            // Recomputed from the detector's current instruction on each recomposition.
            val instruction = stringResource(currentInstruction.stringRes)
            val framingState = currentInstruction.framingState
            // Tap capture only appears after manual timeout.
            val shouldShowManualButton = showManualCaptureButton && !isCapturing
            // Arguments are positional. Of the two trailing lambdas, the first supplies the camera
            // switch control and the second runs a manual capture.
            FaceFrameOverlay(
                instruction,
                framingState,
                false,
                shouldShowManualButton,
                isPrivacyMode,
                cameraZoomController.zoomLevels,
                cameraZoomController.activeZoomLevel,
                isFirstFrameReceived,
                cameraZoomController::setZoomLevel,
                {
                    // The switch control shows only when the configuration allows it and at least
                    // two camera options were found.
                    if (configuration.showLivenessCameraSwitchButton && availableCameras.size > 1) {
                        IconButton(
                            onClick = { showCameraMenu = !showCameraMenu },
                            modifier = Modifier.size(44.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Refresh,
                                contentDescription = null,
                                tint = Color.White
                            )
                        }
                        DropdownMenu(
                            expanded = showCameraMenu,
                            onDismissRequest = { showCameraMenu = false }
                        ) {
                            // Each item switches the camera and closes the menu; choosing the
                            // current camera only closes it.
                            availableCameras.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option.label) },
                                    onClick = {
                                        switchCamera(option)
                                        showCameraMenu = false
                                    }
                                )
                            }
                        }
                    }
                },
                {
                    // A manual capture takes the same path as an auto capture; the isCapturing
                    // guard in capturePhoto ignores a tap while a capture is running.
                    capturePhoto(
                        isAuto = false,
                        isCapturing = { isCapturing },
                        setIsCapturing = { isCapturing = it },
                        setShowManualButton = { showManualCaptureButton = it },
                        cameraManager = cameraManager,
                        videoRecorder = videoRecorder,
                        faceDetectionManager = faceDetectionManager,
                        coordinator = coordinator,
                        scope = scope,
                        context = context,
                        restartCamera = { cameraRestartSignal += 1 }
                    )
                }
            )
        }

        // Navigation controls overlaying the camera
        if (isSheetExpanded) {
            Column(
                modifier = Modifier.fillMaxSize().statusBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SandboxBanner()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = DiditDimensions.spacingLG)
                        .padding(top = DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    val buttonSize = 44
                    // Stops the session, recorder and detector before the coordinator navigates;
                    // the disposal effects then disarm the marker and turn off frame processing.
                    IconButton(
                        onClick = {
                            // Release camera resources before leaving
                            cameraManager.stopSession()
                            videoRecorder.cleanup()
                            faceDetectionManager.cleanup()
                            coordinator.goBack()
                        },
                        modifier = Modifier
                            .size(buttonSize.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.3f))
                    ) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(24.dp)
                        )
                    }

                    Spacer(Modifier.weight(1f))

                    Text(
                        text = stringResource(R.string.face_scanning_title),
                        color = Color.White,
                        style = DiditTypography.headline
                    )

                    Spacer(Modifier.weight(1f))

                    // Trailing spacer keeps the title visually centered after
                    // accounting for the leading back button width.
                    Spacer(Modifier.width(buttonSize.dp))
                }
            }
        }


        // Upload status sheet, shown once the upload has left the idle state.
        if (!isSheetExpanded) {
            // The retry and restart-face callbacks reset the upload manager and the recovery
            // counters, then rebuild the pipeline on the same manager. The success and continue
            // callbacks stop the camera before the coordinator moves on.
            FaceUploadStatusSheet(
                state = uploadState,
                onRetry = {
                    coordinator.uploadManager.reset()
                    cameraRecoveryAttempts = 0
                    hasReportedCameraRecovery = false
                    // Reset and restart camera
                    restartCameraAndDetection(
                        isCapturing = { isCapturing },
                        setIsCapturing = { isCapturing = it },
                        setShowManualButton = { showManualCaptureButton = it },
                        cameraManager = cameraManager,
                        videoRecorder = videoRecorder,
                        faceDetectionManager = faceDetectionManager,
                        coordinator = coordinator,
                        scope = scope,
                        context = context,
                        restartCamera = { cameraRestartSignal += 1 }
                    )
                },
                onSuccess = { nextStepData ->
                    // Stop camera
                    cameraManager.stopSession()
                    videoRecorder.cleanup()
                    faceDetectionManager.cleanup()
                    coordinator.handleUploadSuccess(nextStepData)
                },
                onContinue = { stepType ->
                    cameraManager.stopSession()
                    videoRecorder.cleanup()
                    faceDetectionManager.cleanup()
                    coordinator.handleUploadContinue(stepType)
                },
                onRestartFace = {
                    coordinator.uploadManager.reset()
                    cameraRecoveryAttempts = 0
                    hasReportedCameraRecovery = false
                    restartCameraAndDetection(
                        isCapturing = { isCapturing },
                        setIsCapturing = { isCapturing = it },
                        setShowManualButton = { showManualCaptureButton = it },
                        cameraManager = cameraManager,
                        videoRecorder = videoRecorder,
                        faceDetectionManager = faceDetectionManager,
                        coordinator = coordinator,
                        scope = scope,
                        context = context,
                        restartCamera = { cameraRestartSignal += 1 }
                    )
                }
            )
        }
    }
}

/**
 * The guard reads isCapturing at each trigger. It is set true before the asynchronous capture,
 * so a second trigger during capture returns early. The crash marker armed here is disarmed on a
 * null bitmap, on missing video, when the upload reaches Success or Error, or when the screen is
 * disposed.
 */
private fun capturePhoto(
    isAuto: Boolean,
    isCapturing: () -> Boolean,
    setIsCapturing: (Boolean) -> Unit,
    setShowManualButton: (Boolean) -> Unit,
    cameraManager: CameraManager,
    videoRecorder: VideoSegmentRecorder,
    faceDetectionManager: FaceDetectionManager,
    coordinator: FaceCoordinator,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    restartCamera: () -> Unit
) {
    if (isCapturing()) return

    // Set before the asynchronous photo request. On success it stays true until
    // restartCameraAndDetection or a camera switch clears it, which keeps the manual button hidden
    // during upload.
    setIsCapturing(true)
    // Armed before frame processing stops, so the marker covers the photo, the video collection
    // and the upload.
    CaptureCrashMarker.arm(
        context,
        SessionEventStep.FACE_PASSIVE_LIVENESS.value,
        DiditSdk.getSessionId()
    )
    // Stop frame processing
    cameraManager.setFrameProcessingEnabled(false)

    // If manual capture, cancel detection
    if (!isAuto) {
        // Only manual captures notify the detector; an auto capture was started by the detector
        // itself.
        faceDetectionManager.handleManualCapture()
    }

    // Capture photo
    cameraManager.capturePhoto { bitmap, _ ->
        if (bitmap == null) {
            // A null bitmap rolls back to detection. The guard is released and frame processing
            // resumes on the same session without a restart, while the recorder keeps running.
            setIsCapturing(false)
            CaptureCrashMarker.disarmCurrentProcess(context)
            EventService.cameraErrorLog(
                apiErrorCode = CameraErrorCodes.PHOTO_BLOB_NULL,
                step = SessionEventStep.FACE_PASSIVE_LIVENESS,
                component = SessionEventComponent.FACE_CAMERA,
                message = "Camera capture returned null bitmap",
                metadata = mapOf(
                    "is_auto" to isAuto,
                    "recovery_action" to "resume_frame_processing"
                )
            )
            cameraManager.setFrameProcessingEnabled(true)
            return@capturePhoto
        }

        // Resize for display
        val resizedBitmap = ImageProcessor.resizeForDisplay(bitmap)

        // The coordinator gets the resized bitmap, the same one that is hashed for the event and
        // uploaded below.
        coordinator.didCaptureFace(resizedBitmap)

        // Stop session and recording
        cameraManager.stopSession()
        // The detector is cleaned up here, so any restart must initialise it again, which
        // restartCameraAndDetection does.
        faceDetectionManager.cleanup()

        // Get video segments
        val videoFiles = videoRecorder.stop()
        // The check comes after the session is stopped, so missing video leads to a full restart,
        // not resumed processing. The restart also clears the photo just handed to the
        // coordinator.
        if (videoFiles.isEmpty()) {
            CaptureCrashMarker.disarmCurrentProcess(context)
            EventService.cameraErrorLog(
                apiErrorCode = CameraErrorCodes.NO_VIDEO_BLOBS,
                step = SessionEventStep.FACE_PASSIVE_LIVENESS,
                component = SessionEventComponent.FACE_CAMERA,
                message = "FACE_PASSIVE_LIVENESS capture method requires video blobs but none were provided",
                metadata = mapOf(
                    "is_auto" to isAuto,
                    "hasVideoBlobs" to false,
                    "videoBlobsLength" to 0,
                    "recovery_action" to "restart_camera"
                )
            )
            // Passes its own getters, setters and restart action on, so the restarted pipeline's
            // auto-capture still writes the screen's state.
            restartCameraAndDetection(isCapturing, setIsCapturing, setShowManualButton, cameraManager, videoRecorder, faceDetectionManager, coordinator, scope, context, restartCamera)
            // Stop here — passive-face liveness REQUIRES video blobs
            return@capturePhoto
        }

        // The coordinator and the uploader get absolute paths; the File list is kept for the size
        // metadata of the event.
        val videoPaths = videoFiles.map { it.absolutePath }
        coordinator.setVideoSegments(videoPaths)
        // The JPEG encoding for the event runs on this callback's thread before the upload is
        // launched.
        sendFaceCapturedEvent(resizedBitmap, videoFiles, isAuto)

        // Upload the captured face together with its video segments
        scope.launch {
            // Launched in the composition scope from rememberCoroutineScope, so leaving the screen
            // cancels an upload still in progress.
            coordinator.uploadManager.upload(resizedBitmap, videoPaths, isAuto)
        }
    }
}

/**
 * Restart camera and detection after retry.
 */
private fun restartCameraAndDetection(
    isCapturing: () -> Boolean,
    setIsCapturing: (Boolean) -> Unit,
    setShowManualButton: (Boolean) -> Unit,
    cameraManager: CameraManager,
    videoRecorder: VideoSegmentRecorder,
    faceDetectionManager: FaceDetectionManager,
    coordinator: FaceCoordinator,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    restartCamera: () -> Unit
) {
    // Also called from the missing-video path of capturePhoto. The manual button is shown at once
    // instead of after the timer.
    setIsCapturing(false)
    setShowManualButton(true)

    // Clear captured data
    coordinator.clearCapturedData()

    // Reset detection manager
    faceDetectionManager.reset()

    // Restart camera
    cameraManager.setFrameHandler { bitmap, timestamp, frameWidth, frameHeight, rotationDegrees ->
        videoRecorder.processFrame(bitmap)
        faceDetectionManager.processFrame(bitmap, timestamp, frameWidth, frameHeight, rotationDegrees)
    }
    // The handler and frame processing are set again on the existing manager, because capturePhoto
    // stopped its session; the preview then gets a restart signal.
    cameraManager.setFrameProcessingEnabled(true)
    restartCamera()

    // The same delay as the first setup applies before recording resumes. These coroutines belong
    // to the composition scope, not to a manager, so a later camera switch does not cancel them.
    scope.launch {
        kotlinx.coroutines.delay(PASSIVE_FACE_CAMERA_RESTART_DELAY_MS)
        videoRecorder.start()
    }
    // Runs alongside the recorder delay. The callback receives the same getters, setters and
    // restart action, so a capture from the restarted pipeline behaves like the first one. Without
    // auto-detection, only the manual button already shown remains.
    scope.launch {
        faceDetectionManager.initialize(context)
        if (faceDetectionManager.isAutoDetectionEnabled.value) {
            faceDetectionManager.setOnAutoCapture {
                capturePhoto(
                    isAuto = true,
                    isCapturing = isCapturing,
                    setIsCapturing = setIsCapturing,
                    setShowManualButton = setShowManualButton,
                    cameraManager = cameraManager,
                    videoRecorder = videoRecorder,
                    faceDetectionManager = faceDetectionManager,
                    coordinator = coordinator,
                    scope = scope,
                    context = context,
                    restartCamera = restartCamera
                )
            }
        }
    }
}

/**
 * Sends a FILE_UPLOADED analytics event for the captured photo. The bitmap is re-encoded as JPEG
 * at quality 80 and hashed with SHA-256 through EventService. The bytes are attached together with
 * one type and size entry per video segment.
 */
private fun sendFaceCapturedEvent(bitmap: Bitmap, videoSegments: List<File>, isAuto: Boolean) {
    try {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val imageBytes = baos.toByteArray()
        val fileHash = EventService.sha256Hash(imageBytes)
        // File.length() returns 0 for a file that does not exist, so a missing segment is reported
        // with size 0 instead of throwing.
        val videoSegmentMetas = videoSegments.map { file ->
            mapOf("type" to "video/mp4", "size" to file.length())
        }
        EventService.sendEvent(
            type = SessionEventType.FILE_UPLOADED,
            component = SessionEventComponent.FACE_CAMERA,
            step = SessionEventStep.FACE_PASSIVE_LIVENESS,
            metadata = mapOf(
                "file_hash" to fileHash,
                "is_auto" to isAuto,
                "capture_photo_method" to "imageCapture",
                "len_video_blobs" to videoSegments.size,
                "video_segments" to videoSegmentMetas,
                "is_submit" to false,
                "file_type" to "image/jpeg"
            ),
            fileData = imageBytes
        )
    } catch (e: Exception) {
        // Any failure, including in encoding or hashing, is only logged when SDK logging is on;
        // capture and upload continue regardless.
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[PassiveFaceCaptureScreen] Failed to send face captured event: ${e.message}")
    }
}
