package com.quaretia.boop

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.quaretia.boop.age.FaceAgeActivity
import com.quaretia.boop.bridge.BoopJsBridge
import com.quaretia.boop.bridge.BoopNativeHost
import com.quaretia.boop.scanner.QrScannerActivity
import com.quaretia.boop.sensors.NativeLocationHelper
import com.quaretia.boop.sensors.ShakeDetector
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.concurrent.CountDownLatch

import org.json.JSONObject

class MainActivity : AppCompatActivity(), BoopNativeHost {

    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var splashOverlay: LinearLayout
    private lateinit var offlineOverlay: LinearLayout
    private lateinit var tvOfflineUrl: TextView
    private lateinit var bottomNav: BottomNavigationView

    private lateinit var shakeDetector: ShakeDetector
    /**
     * Pending callback from the WebView's file chooser; it is answered once and then cleared,
     * either by the chooser result or when a newer chooser request replaces it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Launchers are registered as property initializers because registerForActivityResult must be
     * called before the activity reaches the started state.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val uris = WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }

    private val qrLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // A missing extra becomes an empty string, which is still handed to the payload
            // parser.
            val raw = res.data?.getStringExtra("extra_scanned_raw") ?: ""
            handleScannedOrDeepLink(raw)
        }
    }

    private val ageVerifyLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            val json = res.data?.getStringExtra("extra_result_json") ?: ""
            if (json.isNotBlank()) {
                // quote turns the JSON text into a JavaScript string literal with escaped quotes,
                // so the page receives it as a string argument and cannot have its call syntax
                // broken by the content.
                val safe = JSONObject.quote(json)
                webView.evaluateJavascript("window.onBoopNativeAgeResult && window.onBoopNativeAgeResult($safe);", null)
            }
        }
    }

    /**
     * Either fine or coarse access is enough; if both are denied the page still gets a null, null
     * call so its pending location request resolves.
     */
    private val locationPermLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
        val granted = perms[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                perms[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (granted) {
            dispatchNativeLocation()
        } else {
            webView.evaluateJavascript("window.onBoopNativeLocation && window.onBoopNativeLocation(null, null);", null)
        }
    }

    /**
     * The result is ignored; the notification prompt is only requested once at startup.
     */
    private val notifPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        splashOverlay = findViewById(R.id.splashOverlay)
        offlineOverlay = findViewById(R.id.offlineOverlay)
        tvOfflineUrl = findViewById(R.id.tvOfflineUrl)
        bottomNav = findViewById(R.id.bottomNav)

        setupWebView()
        setupTopAndBottomNav()
        setupBackNavigation()

        // The detector callback hops to the UI thread because webView.url and evaluateJavascript
        // must be used there.
        shakeDetector = ShakeDetector {
            runOnUiThread {
                val u = webView.url ?: ""
                // Só reage ao shake nas telas de radar e mapa
                if (u.contains("/radar") || u.contains("/map")) {
                    onBridgeTriggerHaptic()
                    webView.evaluateJavascript("window.onBoopNativeShake && window.onBoopNativeShake();", null)
                }
            }
        }

        // Verifica permissão de notificações Android 13 (API 33)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        val initialDeepLink = intent?.dataString
        if (!initialDeepLink.isNullOrBlank() && initialDeepLink.startsWith("boop://")) {
            loadBasePath("/")
            handleScannedOrDeepLink(initialDeepLink)
        } else if (!initialDeepLink.isNullOrBlank() && initialDeepLink.startsWith("https://social.example") && Uri.parse(initialDeepLink).host == "social.example") {
            webView.loadUrl(initialDeepLink)
        } else {
            loadBasePath("/")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val raw = intent.dataString
        if (!raw.isNullOrBlank()) {
            handleScannedOrDeepLink(raw)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering in onResume and unregistering in onPause keeps shake sensing active only
        // while the activity is in the foreground.
        shakeDetector.register(this)
    }

    override fun onPause() {
        super.onPause()
        shakeDetector.unregister(this)
        // Flushing writes in-memory cookies to storage so the web session survives the process
        // being killed in the background.
        CookieManager.getInstance().flush()
    }

    private fun setupWebView() {
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(webView, true)

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.allowFileAccess = false
        webSettings.allowContentAccess = true
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // The suffix marks requests from this app in the User-Agent header.
        webSettings.userAgentString = webSettings.userAgentString + " BoopAndroid/1.0.0"

        // Exposes the bridge to page scripts as window.BoopNative; this activity is passed in as
        // its host.
        webView.addJavascriptInterface(BoopJsBridge(this), "BoopNative")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Any new page load hides the offline overlay, so a successful retry clears it.
                offlineOverlay.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // The splash stays up until the first page finishes; the pull-to-refresh spinner
                // is stopped here as well.
                splashOverlay.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                CookieManager.getInstance().flush()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame failures show the offline overlay; failing images or scripts
                // inside a loaded page do not.
                if (request != null && request.isForMainFrame) {
                    splashOverlay.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                    tvOfflineUrl.text = "Servidor atual: ${ServerConfig.getBaseUrl(this@MainActivity)}"
                    offlineOverlay.visibility = View.VISIBLE
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                if (url.startsWith("boop://")) {
                    handleScannedOrDeepLink(url)
                    return true
                }
                return false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // An earlier request that never got a result is answered with null before the new
                // callback is stored, so it is not left waiting.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback

                return try {
                    // createIntent builds a picker from the page's accepted types; without params
                    // the fallback accepts any openable file.
                    val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "*/*"
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                    fileChooserLauncher.launch(intent)
                    true
                } catch (e: Exception) {
                    // If launching fails the callback is cleared and false is returned, telling
                    // the WebView this client did not take the request.
                    filePathCallback = null
                    false
                }
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Geolocation is allowed only for origins trusted against the current base URL;
                // retain is false so the decision is not remembered and the check runs again next
                // time.
                callback?.invoke(origin, ServerConfig.isTrustedOrigin(origin, ServerConfig.getBaseUrl(this@MainActivity)), false)
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                // Media requests such as camera or microphone are granted in full when the current
                // page is trusted, otherwise denied; a null request is skipped.
                if (request != null && isCurrentUrlTrusted()) {
                    request.grant(request.resources)
                } else {
                    request?.deny()
                }
            }
        }

        swipeRefresh.setColorSchemeResources(R.color.boop_cyan, R.color.boop_pink)
        // Pull-to-refresh reloads the current page; the spinner is stopped by onPageFinished or
        // onReceivedError.
        swipeRefresh.setOnRefreshListener { webView.reload() }
    }

    private fun setupTopAndBottomNav() {
        findViewById<TextView>(R.id.btnTopQr).setOnClickListener { onBridgeOpenQrScanner() }
        findViewById<TextView>(R.id.btnServerMode).setOnClickListener { onBridgeOpenServerSettings() }

        findViewById<Button>(R.id.btnRetryOffline).setOnClickListener {
            offlineOverlay.visibility = View.GONE
            loadBasePath("/")
        }

        findViewById<Button>(R.id.btnOfflineConfig).setOnClickListener {
            onBridgeOpenServerSettings()
        }

        // Returning true selects the tapped tab; the QR item returns false so the highlight stays
        // on the current page while the scanner opens.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_feed -> { loadBasePath("/"); true }
                R.id.nav_clips -> { loadBasePath("/clips"); true }
                R.id.nav_radar -> { loadBasePath("/radar"); true }
                R.id.nav_direct -> { loadBasePath("/messages"); true }
                R.id.nav_qr -> { onBridgeOpenQrScanner(); false }
                else -> false
            }
        }
    }

    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView history first and finishes the activity only when there
                // is nothing left to go back to.
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    private fun loadBasePath(path: String) {
        val base = ServerConfig.getBaseUrl(this)
        webView.loadUrl("${base}${path}")
    }

    private fun handleScannedOrDeepLink(raw: String) {
        val base = ServerConfig.getBaseUrl(this)
        // The parser yields one of three actions, each handled below.
        when (val action = ServerConfig.parseScannedPayload(raw, base)) {
            is ScannedAction.AgeHandoff -> {
                // A server named in the scanned payload takes precedence over the configured base
                // URL for the age check.
                val targetServer = action.serverOverride ?: base
                val i = Intent(this, FaceAgeActivity::class.java).apply {
                    putExtra("extra_handoff_token", action.tokenOrCode)
                    putExtra("extra_server_url", targetServer)
                }
                ageVerifyLauncher.launch(i)
            }
            is ScannedAction.OpenUrl -> {
                webView.loadUrl(action.url)
            }
            is ScannedAction.Unknown -> {
                // Unrecognized payloads only show a short message; the WebView is left unchanged.
                Toast.makeText(this, "QR não reconhecido pelo Boop.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun dispatchNativeLocation() {
        // The location callback may arrive off the UI thread, so the script is built and run on
        // it; a fix of -23.5, -46.6 yields onBoopNativeLocation(-23.5, -46.6), and a missing value
        // sends null, null.
        NativeLocationHelper.fetchSingleLocation(this) { lat, lng ->
            runOnUiThread {
                val js = if (lat != null && lng != null) {
                    "window.onBoopNativeLocation && window.onBoopNativeLocation($lat, $lng);"
                } else {
                    "window.onBoopNativeLocation && window.onBoopNativeLocation(null, null);"
                }
                webView.evaluateJavascript(js, null)
            }
        }
    }

    // Implementação do Host para o BoopJsBridge
    override fun isCurrentUrlTrusted(): Boolean {
        // Bridge methods run on a WebView background thread while webView.url must be read on the
        // UI thread, so the URL is fetched synchronously through it.
        val current = runOnUiThreadSync { webView.url }
        return ServerConfig.isTrustedOrigin(current, ServerConfig.getBaseUrl(this))
    }

    private fun <T> runOnUiThreadSync(block: () -> T): T {
        // On the main thread the block runs directly; queueing it and waiting would block the
        // thread that must run it, so the latch would never open.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        var out: T? = null
        val latch = CountDownLatch(1)
        // countDown follows the assignment, so once await returns the write to out is visible to
        // the waiting thread.
        runOnUiThread { out = block(); latch.countDown() }
        latch.await()
        // The cast is unchecked because T may be nullable, as with webView.url, so a null out is a
        // valid result.
        @Suppress("UNCHECKED_CAST")
        return out as T
    }

    override fun onBridgeStartNativeAgeCheck(challengeJson: String) {
        // Bridge calls arrive off the UI thread, so the launch is posted to it.
        runOnUiThread {
            val i = Intent(this, FaceAgeActivity::class.java).apply {
                putExtra("extra_challenge_json", challengeJson)
                putExtra("extra_server_url", ServerConfig.getBaseUrl(this@MainActivity))
            }
            ageVerifyLauncher.launch(i)
        }
    }

    override fun onBridgeOpenQrScanner() {
        runOnUiThread { qrLauncher.launch(Intent(this, QrScannerActivity::class.java)) }
    }

    override fun onBridgeRequestNativeGps() {
        // Permission is requested only when neither level is granted; the result continues in
        // locationPermLauncher, otherwise the location is fetched at once.
        runOnUiThread {
            val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (!fine && !coarse) {
                locationPermLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            } else {
                dispatchNativeLocation()
            }
        }
    }

    override fun onBridgeTriggerHaptic() {
        try {
            // Returns quietly when no vibrator service exists; otherwise plays an 85 ms pulse at
            // default strength, and any failure is swallowed.
            val vib = getSystemService(Vibrator::class.java) ?: return
            vib.vibrate(VibrationEffect.createOneShot(85, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (e: Exception) {
            // ignore
        }
    }

    override fun onBridgeOpenServerSettings() {
        runOnUiThread {
            val current = ServerConfig.getBaseUrl(this)
            // The field starts with the current base URL so small edits are easy.
            val input = EditText(this).apply {
                setText(current)
                hint = "https://social.example ou http://192.168.x.x:20001"
                setPadding(40, 28, 40, 28)
            }
            AlertDialog.Builder(this)
                .setTitle("🌐 Servidor do Boop")
                .setMessage("Padrão: Produção (https://social.example). Para testar na rede local ou emulador Android, informe o endereço LAN ou toque em Emulador.")
                .setView(input)
                .setPositiveButton("Salvar e Conectar") { _, _ ->
                    val saved = ServerConfig.setBaseUrl(this, input.text.toString())
                    // Shows the value returned by setBaseUrl rather than the raw input, then
                    // reloads the home page on the saved server.
                    Toast.makeText(this, "Conectando a $saved", Toast.LENGTH_SHORT).show()
                    loadBasePath("/")
                }
                .setNeutralButton("Produção") { _, _ ->
                    ServerConfig.setBaseUrl(this, "https://social.example")
                    // Each preset button saves its address and immediately reloads the home page
                    // there.
                    loadBasePath("/")
                }
                .setNegativeButton("Emulador (10.0.2.2)") { _, _ ->
                    ServerConfig.setBaseUrl(this, ServerConfig.EMULATOR_LOCAL_URL)
                    loadBasePath("/")
                }
                .show()
        }
    }
}
