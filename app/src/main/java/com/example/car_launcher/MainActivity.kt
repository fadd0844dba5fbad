/*
 * Hosts a launcher's Flutter UI and answers its method-channel calls with native Android work:
 * listing, installing, removing and force-stopping apps, hotspot settings, night mode, sharing a
 * log archive, media play keys, starting services and driving virtual-display views.
 * configureFlutterEngine builds every helper on the engine's binary messenger, so the lateinit
 * fields must be set there before the lifecycle callbacks or onMethodCall use them. The init block
 * picks a window controller and a default-launcher helper by exact SDK level. Lifecycle callbacks
 * then fan out in pairs: onStart starts or registers helpers that onStop stops, and onResume and
 * onPause show and hide the touch overlay.
 */
package com.example.car_launcher

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.WindowManager
import app.activity.support.WindowStateHandler
import app.display.WindowEventHandler
import app.hotspot.HomeRoleController
import api31.WindowStateMonitor
import app.mirror.CarWindowController
import app.mirror.LauncherRole
import platform.DefaultLauncher
import compat.WindowStateListener
import app.icons.ActivityLifecycleHandler
import app.icons.AppManager
import app.icons.ChosenComponentReceiver
import app.icons.ConnectivityHandler
import app.icons.ErrorCode
import app.icons.HomeButtonHandler
import app.icons.TouchOverlay
import app.icons.VirtualDisplayStatusChannel
import androidx.core.content.FileProvider
import virtualdisplay.VirtualDisplayPresenter
import virtualdisplay.VirtualDisplayViews
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterSurfaceView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.util.Locale

/**
 * Lint's missing-permission check is silenced for the whole class, so calls such as
 * forceStopPackage, getRunningServices and setNightMode are not flagged; whether they work depends
 * on what the app holds at run time.
 */
@SuppressLint("MissingPermission")
class MainActivity : FlutterActivity(), MethodCallHandler {
    /**
     * Assigned once in init by SDK level; used in configureFlutterEngine to decide whether boot
     * time is handled, and by the getIsDefault and setIsDefault calls.
     */
    private val launcherDefaults: DefaultLauncher
    /**
     * Assigned once in init by SDK level; gets the window on every create, start, resume, pause,
     * stop, destroy and focus change, and calls onCrash when it reports a crash.
     */
    private val windowController: WindowStateListener
    /**
     * This and the other lateinit fields are assigned only in configureFlutterEngine, so any use
     * before the engine is configured throws UninitializedPropertyAccessException.
     */
    private lateinit var connManager: ConnectivityHandler
    private lateinit var virtualDisplayPresenter: VirtualDisplayPresenter
    private lateinit var appManager: AppManager
    private lateinit var vdViews: VirtualDisplayViews
    private lateinit var uiModeManager: UiModeManager
    private lateinit var shareLogs: ChosenComponentReceiver
    /**
     * Built eagerly rather than lateinit, so it exists before the engine; its channels are
     * attached later through setSettingsChannels.
     */
    private val autoHotspot: AutoHotspotManager = AutoHotspotManager();
    private val bootManager: BootManager = BootManager();
    /**
     * Read once at engine setup, so a later locale change is not reflected in this field.
     */
    private lateinit var locale: Locale
    private lateinit var touchOverlay: TouchOverlay
    private lateinit var homeButton: HomeButtonHandler
    private lateinit var activityObserver: ActivityLifecycleHandler

    /**
     * Order matters here: vdViews must exist before the presenter attaches it, and bootManager is
     * registered on the messenger just before handleBootTime may run.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Registers the generated plugins on this engine before the app's own channels are set up.
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // The channel name must match the one the Dart side uses; every call on it goes to
        // onMethodCall below.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.example.car_launcher/MethodChannel")
            .setMethodCallHandler(this);
        val vdStatusChannel = VirtualDisplayStatusChannel(
            flutterEngine.dartExecutor.binaryMessenger
        );
        // Shares the status channel and the engine's renderer, so the views can report status to
        // Dart and draw through the same renderer.
        vdViews = VirtualDisplayViews(
            context,
            vdStatusChannel,
            flutterEngine.renderer
        )
        // The presenter takes the Dart executor and is attached to vdViews immediately after both
        // exist.
        virtualDisplayPresenter = VirtualDisplayPresenter(flutterEngine.dartExecutor)
        virtualDisplayPresenter.attach(vdViews);
        appManager = AppManager(context, flutterEngine.dartExecutor.binaryMessenger);
        connManager = ConnectivityHandler(context, flutterEngine.dartExecutor.binaryMessenger);
        autoHotspot.setSettingsChannels(context, flutterEngine.dartExecutor.binaryMessenger);
        // The !! makes setup throw if the platform returns no UiModeManager.
        uiModeManager = context.getSystemService(UiModeManager::class.java)!!
        shareLogs = ChosenComponentReceiver(context)
        // Paired with unregister in detachFromFlutterEngine and onDestroy.
        shareLogs.register()
        // Index 0 is the highest-priority locale in the current configuration.
        locale = resources.getConfiguration().getLocales().get(0);
        touchOverlay = TouchOverlay(context, flutterEngine.dartExecutor.binaryMessenger)
        // The overlay is also shown in onStart and onResume, so show is called again on every
        // start. It is hidden in onPause, onStop and detachFromFlutterEngine.
        touchOverlay.show();
        homeButton = HomeButtonHandler(flutterEngine.dartExecutor.binaryMessenger)
        bootManager.register(flutterEngine.dartExecutor.binaryMessenger)
        // Boot time from App.startTime() is handed to bootManager only while this app is the
        // default launcher; otherwise the step is skipped.
        if (launcherDefaults.isDefaultLauncher()) {
            bootManager.handleBootTime(context, App.startTime())
        }
        activityObserver = ActivityLifecycleHandler(
            context,
            flutterEngine.dartExecutor.binaryMessenger
        );
    }

    /**
     * Marks the whole real display as a gesture-exclusion area, so edge swipes go to the app
     * instead of system gestures; a 1920x720 display yields the single rect (0, 0, 1920, 720).
     */
    private fun updateExclusionRects() {
        val wm = getSystemService(WindowManager::class.java)!!
        val metrics = DisplayMetrics()
        // getRealMetrics gives the full physical size, including areas covered by system bars.
        wm.defaultDisplay.getRealMetrics(metrics)
        window.decorView.systemGestureExclusionRects =
            listOf(Rect(0, 0, metrics.widthPixels, metrics.heightPixels))
    }

    /**
     * Scans every running service the platform reports and returns true on the first whose class
     * name matches; the package is not compared, so only the class name decides.
     */
    fun isServiceRunning(className: String): Boolean {
        val manager: ActivityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (service.service.className == className) {
                return true
            }
        }
        return false
    }

    // Restarts the crashed app's virtual display on the main thread.
    private fun onCrash(packageName: String, displayId: Int) {
        // The lambda captures this crash's package name and display id, so each posted restart
        // uses its own values even if several crashes arrive before the main thread runs them.
        context.getMainThreadHandler().post {
            vdViews.restart(packageName, displayId)
        }
    }

    /**
     * Runs during construction, before onCreate. Q, R, S, S_V2 and TIRAMISU each map to a helper;
     * any other level, for example 34, throws here and the activity cannot be built.
     */
    init {
        windowController = when(Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.Q -> WindowStateHandler(context, ::onCrash)
            Build.VERSION_CODES.R -> WindowEventHandler(context, ::onCrash)
            Build.VERSION_CODES.S -> WindowStateMonitor(context, ::onCrash)
            // S and S_V2 share the same window controller type.
            Build.VERSION_CODES.S_V2 -> WindowStateMonitor(context, ::onCrash)
            Build.VERSION_CODES.TIRAMISU -> CarWindowController(context, ::onCrash)
            else -> throw RuntimeException("Unsupported Android version: ${Build.VERSION.SDK_INT}")
        }
        // Q through S_V2 share HomeRoleController; only TIRAMISU uses LauncherRole.
        launcherDefaults = when(Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.Q -> HomeRoleController(this)
            Build.VERSION_CODES.R -> HomeRoleController(this)
            Build.VERSION_CODES.S -> HomeRoleController(this)
            Build.VERSION_CODES.S_V2 -> HomeRoleController(this)
            Build.VERSION_CODES.TIRAMISU -> LauncherRole(this)
            else -> throw RuntimeException("Unsupported Android version: ${Build.VERSION.SDK_INT}")
        }
    }

    /**
     * When the engine detaches, the share receiver is unregistered and the overlay hidden, so
     * neither outlives the engine they were built for.
     */
    override fun detachFromFlutterEngine() {
        super.detachFromFlutterEngine()
        shareLogs.unregister()
        touchOverlay.hide()
    }

    /**
     * Dispatches by method name. Most branches reply once, synchronously; a missing argument gets
     * a NoRequiredParam error and an early return, and deleteApp and shareLogs hand the result
     * object on instead of replying here.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getInstalledApps" -> {
                // The app list from appManager is returned as is.
                result.success(appManager.listAppInfos())
            }

            "deleteApp" -> {
                // argument returns null when the key is absent, which is caught by the check
                // below.
                val packageName = call.argument<String>("packageName")
                if (packageName == null) {
                    result.error(
                        ErrorCode.NoRequiredParam.code,
                        "missing required param: packageName",
                        null
                    )
                    return
                }
                // The result object is passed on, so this branch sends no reply itself; replying
                // is up to uninstallPackage.
                appManager.uninstallPackage(packageName, result)
            }

            "installApp" -> {
                val filepath = call.argument<String>("filepath")
                if (filepath == null) {
                    result.error(
                        ErrorCode.NoRequiredParam.code,
                        "missing required param: filepath",
                        null
                    )
                    return
                }
                // Whatever installPackage returns becomes the success payload.
                result.success(appManager.installPackage(filepath))
            }

            "setHotspotEnabled" -> {
                val hotspotEnabled = call.argument<Boolean>("enabled");
                if (hotspotEnabled == null) {
                    result.error(
                        ErrorCode.NoRequiredParam.code, "missing required param: enabled", null
                    )
                    return
                }
                // The reply is null once the new state has been passed on.
                autoHotspot.setHotspotEnabled(hotspotEnabled)
                result.success(null);
            }

            "getHotspotEnabled" -> {
                result.success(autoHotspot.isHotspotEnabled())
            }

            "getHotspotCredentials" -> {
                // The Dart side reads the values under the keys ssid and password.
                result.success(mapOf(
                    "ssid" to autoHotspot.getSsid(),
                    "password" to autoHotspot.getPassword()
                ))
            }

            "updateHotspotCredentials" -> {
                val credentials = call.argument<Map<String, Any?>>("credentials");
                if (credentials == null) {
                    result.error(
                        ErrorCode.NoRequiredParam.code,
                        "missing required param: credentials",
                        null
                    )
                    return
                }
                // Both map values must be strings; a missing or non-string value makes the cast
                // throw, and since ssid is stored first, a bad password leaves the new ssid
                // already set.
                autoHotspot.setSsid(credentials["ssid"] as String);
                autoHotspot.setPassword(credentials["password"] as String);
                result.success(null)
            }

            "updateSettings" -> {
                // The Dart key autoHotspot becomes the enable-on-boot flag; both flags must be
                // present or nothing is saved.
                val enableOnBoot = call.argument<Boolean>("autoHotspot");
                val isHotspotOnMaxCompatibility =
                    call.argument<Boolean>("hotspotMaxCompatibility");
                if (enableOnBoot == null || isHotspotOnMaxCompatibility == null) {
                    result.error(
                        ErrorCode.NoRequiredParam.code,
                        "missing required params",
                        null
                    )
                    return
                }
                // The flags are saved first and the compatibility flag is then applied to the
                // running hotspot as well.
                autoHotspot.saveSettings(enableOnBoot, isHotspotOnMaxCompatibility)
                autoHotspot.setMaxCompatibility(isHotspotOnMaxCompatibility);
                result.success(null)
            }

            "getIsDefault" -> {
                result.success(launcherDefaults.isDefaultLauncher())
            }

            "setIsDefault" -> {
                // Always requests true; the call takes no argument.
                launcherDefaults.setDefaultLauncher(true)
                result.success(null)
            }

            "toggleDarkMode" -> {
                val isOn = call.argument<Boolean?>("isOn");
                if (isOn == null) {
                    result.error(ErrorCode.NoRequiredParam.code, "missing required param: isOn", null)
                    return
                }
                // true selects MODE_NIGHT_YES and false MODE_NIGHT_NO.
                uiModeManager.setNightMode(if (isOn) UiModeManager.MODE_NIGHT_YES else UiModeManager.MODE_NIGHT_NO)
                result.success(null)
            }

            "shareLogs" -> {
                // The receiver keeps this result so the outcome can be reported after the chooser
                // closes rather than now.
                shareLogs.setCallback(result)
                val filepath = call.argument<String>("logsPath")
                if (filepath == null) {
                    result.error(
                        ErrorCode.NoRequiredParam.code,
                        "missing required param: logsPath",
                        null
                    )
                    return
                }
                // A content URI from the FileProvider, so the read grant lets the chosen app open it.
                val uri = FileProvider.getUriForFile(context, "com.example.car_launcher.logs", File(filepath))
                // A send intent carrying the archive as EXTRA_STREAM, typed as a zip.
                val shareIntent = Intent()
                shareIntent.setAction(Intent.ACTION_SEND)
                shareIntent.type = "application/zip"
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                // Grants the receiving app temporary read access to the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The chooser reports the picked target through this broadcast to the registered
                // ChosenComponentReceiver, under the action it listens for. The chooser fills in the
                // chosen component, so the PendingIntent is mutable (from API 31 on, mutable or
                // immutable must be given).
                val chosenBroadcast = PendingIntent.getBroadcast(
                    context, 0,
                    Intent("android.intent.extra.CHOSEN_COMPONENT").setPackage(context.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                // A null title leaves the chooser's default title in place.
                val chooserIntent =
                    Intent.createChooser(shareIntent, null, chosenBroadcast.intentSender)
                // The request code comes back through onActivityResult, which forwards it to
                // shareLogs.
                startActivityForResult(chooserIntent, 17062003)
            }

            "killApp" -> {
                // Same checks as launchApp: null gives NoRequiredParam and a blank name such as "
                // " gives PackageNameEmpty.
                val packageName = call.argument<String>("packageName")
                if (packageName == null) {
                    result.error(
                        ErrorCode.NoRequiredParam.code,
                        "no required param: packageName",
                        null
                    )
                    return
                }
                if (packageName.trim().isEmpty()) {
                    result.error(ErrorCode.PackageNameEmpty.code, "packageName is empty", null)
                    return;
                }
                val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // The name is passed untrimmed; only the blank check uses trim.
                activityManager.forceStopPackage(packageName)
                result.success(null)
            }

            "launchApp" -> {
                val packageName = call.argument<String>("packageName")
                if (packageName == null) {
                    result.error(
                        ErrorCode.NoRequiredParam.code,
                        "no required param: packageName",
                        null
                    )
                    return
                }
                if (packageName.trim().isEmpty()) {
                    result.error(ErrorCode.PackageNameEmpty.code, "packageName is empty", null)
                    return;
                }
                // Launching goes through vdViews rather than startActivity.
                vdViews.launchApp(packageName)
                result.success(null)
            }

            "launchUrl" -> {
                val url = call.argument<String>("url")
                if (url == null) {
                    result.error(
                        ErrorCode.NoRequiredParam.code,
                        "missing required param: url",
                        null
                    )
                    return
                }
                // A bare ACTION_VIEW intent; the system picks the handler for the URL's scheme.
                val intent =
                    Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
                // If no activity handles the URL, startActivity throws ActivityNotFoundException
                // before any reply is sent.
                startActivity(intent)
                result.success(null)
            }

            "getAppInfo" -> {
                val packageName = call.argument<String>("packageName")
                if (packageName == null) {
                    result.error(
                        ErrorCode.NoRequiredParam.code,
                        "missing required param: packageName",
                        null
                    )
                    return
                }
                val info = appManager.findAppInfo(packageName)
                // A lookup that finds nothing is reported as UnexpectedNull instead of a null
                // success.
                if (info == null) {
                    result.error(ErrorCode.UnexpectedNull.code, "got null application info", null);
                    return;
                }
                result.success(info)
            }

            "virtualDisplayOn" -> {
                val viewID = call.argument<Int>("viewId")
                if (viewID == null) {
                    result.error(ErrorCode.NoRequiredParam.code, "missing required param", null)
                    return
                }
                // viewId must arrive as an integer; the view itself is looked up inside vdViews.
                vdViews.turnOn(viewID)
                result.success(null)
            }

            "virtualDisplayOff" -> {
                val viewID = call.argument<Int>("viewId")
                if (viewID == null) {
                    result.error(ErrorCode.NoRequiredParam.code, "missing required param", null)
                    return
                }
                vdViews.turnOff(viewID)
                result.success(null)
            }

            "validateApps" -> {
                // The map is passed through unchanged and the list of changed apps becomes the
                // reply.
                val lastUpdatesMap = call.argument<Map<String, Long>>("lastUpdateTimes")
                if (lastUpdatesMap == null) {
                    result.error(
                        ErrorCode.NoRequiredParam.code,
                        "missing required param: lastUpdateTimes",
                        null
                    )
                    return
                }
                result.success(appManager.listAppsChangedSince(lastUpdatesMap));
            }

            "playButton" -> {
                val packageName = call.argument<String>("packageName")
                if (packageName == null) {
                    result.error(
                        ErrorCode.NoRequiredParam.code,
                        "missing required params",
                        null
                    )
                    return
                }
                // Sends play only when vdViews has a view for the package and no music is playing;
                // in every other case nothing is sent but the call still succeeds.
                if (vdViews.hasView(packageName)) {
                    val audioManager = context.getSystemService(AUDIO_SERVICE) as AudioManager
                    if (!audioManager.isMusicActive) {
                        val timestamp = SystemClock.uptimeMillis()
                        // Down then up with the same timestamp forms one press; setPackage
                        // confines the broadcast to that package's media-button receivers.
                        sendOrderedBroadcast(
                            Intent(Intent.ACTION_MEDIA_BUTTON, null)
                                .setPackage(packageName)
                                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(
                                    timestamp, timestamp,
                                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0,
                                )), null
                        );
                        sendOrderedBroadcast(
                            Intent(Intent.ACTION_MEDIA_BUTTON, null)
                                .setPackage(packageName)
                                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(
                                    timestamp, timestamp,
                                    KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0
                                )), null
                        );
                    }
                }
                result.success(null);
            }

            "playButtonAlt" -> {
                val packageName = call.argument<String>("packageName")
                if (packageName == null) {
                    result.error(
                        ErrorCode.NoRequiredParam.code,
                        "missing required params",
                        null
                    )
                    return
                }
                if (vdViews.hasView(packageName)) {
                    val audioManager =
                        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    if (!audioManager.isMusicActive) {
                        val timestamp = SystemClock.uptimeMillis()
                        // Unlike playButton, the key goes through AudioManager, so the system
                        // chooses the media target; the package only gates the hasView check.
                        audioManager.dispatchMediaKeyEvent(
                            KeyEvent(
                                timestamp, timestamp,
                                KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0
                            )
                        );
                        audioManager.dispatchMediaKeyEvent(
                            KeyEvent(
                                timestamp, timestamp,
                                KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0
                            )
                        )
                    }
                }
                result.success(null)
            }

            "startService" -> {
                val intentAction = call.argument<String>("action")
                val intentPackage = call.argument<String>("packageName")
                val intentClass = call.argument<String>("className")
                if (intentAction == null || intentPackage == null || intentClass == null) {
                    result.error(
                        ErrorCode.NoRequiredParam.code,
                        "missing required params",
                        null
                    )
                    return
                }
                // Stays false when vdViews has no view for the package, so no start is attempted.
                var success = false
                if (vdViews.hasView(intentPackage)) {
                    // Any exception from building or starting the intent is caught, and the reply
                    // then reports whether a service with that class name is already running.
                    try {
                        val intent = Intent(intentAction)
                        intent.setClassName(intentPackage, intentClass)
                        context.startService(intent)
                        success = true
                    } catch (e: Exception) {
                        // For example, if startService throws but the class appears among running
                        // services, the reply is still true.
                        success = isServiceRunning(intentClass)
                    }
                }
                result.success(success)
            }

            "enableTouches" -> {
                // Both touch toggles take no argument and always succeed.
                vdViews.enableTouches()
                result.success(null)
            }

            "disableTouches" -> {
                vdViews.disableTouches()
                result.success(null)
            }

            "setScalingFactor" -> {
                // viewId must arrive as an integer and scalingFactor as a double; either missing
                // gives NoRequiredParam.
                val viewID = call.argument<Int>("viewId")
                val factor = call.argument<Double>("scalingFactor")
                if (viewID == null || factor == null) {
                    result.error(ErrorCode.NoRequiredParam.code, "missing required param", null)
                    return
                }
                vdViews.setScalingFactor(viewID, factor)
                result.success(null)
            }

            "launchAppInView" -> {
                // All three arguments are required; a blank package name is then rejected
                // separately with PackageNameEmpty.
                val viewID = call.argument<Int>("viewId")
                val packageName = call.argument<String>("packageName")
                val scalingFactor = call.argument<Double>("scalingFactor")
                if (packageName == null || viewID == null || scalingFactor == null) {
                    result.error(ErrorCode.NoRequiredParam.code, "missing required param", null)
                    return;
                }
                if (packageName.trim().isEmpty()) {
                    result.error(ErrorCode.PackageNameEmpty.code, "packageName is empty", null)
                    return;
                }
                vdViews.launchAppInView(viewID, packageName, scalingFactor)
                result.success(null)
            }

            "checkInstallerSessions" -> {
                // The map from Dart is passed unchanged to appManager.
                val sessionsMap = call.argument<Map<Int, String>>("sessions")
                if(sessionsMap == null) {
                    result.error(ErrorCode.NoRequiredParam.code, "missing required param: sessions", null);
                    return;
                }
                appManager.updateSessions(sessionsMap)
                result.success(null)
            }

            "performBackPress" -> {
                // The back press is aimed at one view, picked by its id.
                val viewID = call.argument<Int>("viewId")
                if(viewID == null) {
                    result.error(ErrorCode.NoRequiredParam.code, "missing required param: viewId", null)
                    return;
                }
                vdViews.performBackPress(viewID)
                result.success(null)
            }


            else -> {
                // Unknown method names reply notImplemented, which the Dart side sees as a missing
                // implementation.
                result.notImplemented()
            }
        }
    }

    /**
     * Launcher internals
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Every request code is forwarded to shareLogs after the base class handles it; matching
        // the code is left to the receiver.
        super.onActivityResult(requestCode, resultCode, data)
        shareLogs.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate attaches the engine and runs configureFlutterEngine, so the helpers exist
        // before the controller and later callbacks run.
        windowController.onCreate(window)
        // Computed once at creation; later display size changes are not applied here.
        updateExclusionRects()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shareLogs is also unregistered in detachFromFlutterEngine, so unregister runs on both paths.
        windowController.onDestroy(window)
        // Runs after the window controller has been told of the destroy.
        shareLogs.unregister()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents delivered to the already running activity, such as home presses, are passed to
        // homeButton.
        homeButton.handleHomeIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Hiding the overlay on pause keeps it off while another activity is in front; onResume
        // shows it again.
        touchOverlay.hide()
        windowController.onPause(window)
    }

    override fun onResume() {
        super.onResume()
        touchOverlay.show()
        windowController.onResume(window)
    }

    override fun onStart() {
        super.onStart()
        // Starts the helpers that onStop stops: views, app registration, connectivity monitoring
        // and the hotspot.
        vdViews.start()
        appManager.register()
        connManager.startMonitoring()
        autoHotspot.startHotspot()
        // Boot completion is checked on every start, not only the first.
        bootManager.checkBootCompleted(context);
        touchOverlay.show()
        windowController.onStart(window)
        activityObserver.notifyStart()
    }

    /**
     * Mirrors onStart, stopping the hotspot, monitoring, registration and views that onStart
     * began.
     */
    override fun onStop() {
        super.onStop()
        autoHotspot.stopHotspot()
        connManager.stopMonitoring()
        appManager.unregister()
        vdViews.stop()
        touchOverlay.hide()
        windowController.onStop(window)
        activityObserver.notifyStop()
    }

    /**
     * NewApi is silenced because the SDK-specific controller is called without a level check here.
     */
    @SuppressLint("NewApi")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // The controller hears of the focus change before the base class handles it.
        windowController.onFocusChanged(window, hasFocus)
        super.onWindowFocusChanged(hasFocus)
    }

    override fun onFlutterSurfaceViewCreated(flutterSurfaceView: FlutterSurfaceView) {
        super.onFlutterSurfaceViewCreated(flutterSurfaceView)
        // The Flutter surface is handed to vdViews once the base class has created it.
        vdViews.attachSurface(flutterSurfaceView)
    }

    companion object
}
