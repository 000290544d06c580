/*
 * Hosts a web front end in a WebView and bridges it to native features. onCreate configures
 * RestAPI and loads the server page with the auth token, unless GcmUrl already holds a URL. A
 * WebViewClient sends dial, share, maps, buy and foreign-host links to outside apps, and keeps
 * app-host links in the WebView. Page scripts call AndroidAppInterface to print, show feedback or
 * send Bluetooth commands. The replies come back as App.bus events, which are subscribed only
 * between onResume and onPause and run as JavaScript in the page.
 */
package com.zallemex.android.activities

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.preference.PreferenceManager

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zallemex.android.App
import com.zallemex.android.BuildConfig
import com.zallemex.android.FeedbackBuilder
import com.zallemex.android.R
import com.zallemex.android.RestAPI
import com.zallemex.android.bluetooth.commands.Command
import com.zallemex.android.bluetooth.log.AutoLogger
import com.zallemex.android.bluetooth.utils.PermissionsHelper
import com.zallemex.android.broadcastreceivers.ConnectionManagerBroadcastReceiver
import com.zallemex.android.bus.Events
import com.zallemex.android.fcm.RegistrationIntentService
import com.zallemex.android.model.GcmUrl
import com.zallemex.android.utils.ScreenSizeHelper
import com.facebook.FacebookSdk
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer

import java.util.Locale

class MainActivity : ZallemexAppActivity() {

    /**
     * Holds the single bus subscription; registerRxBus clears it on both register and unregister,
     * so repeated onResume calls never stack subscribers.
     */
    private val compositeDisposable = CompositeDisposable()
    private val api = RestAPI

    /**
     * Replaced by each showUserReview call from the page; the previous builder is dropped.
     */
    internal var feedback: FeedbackBuilder? = null
    private var mWebView: WebView? = null
    private var imgLoading: ImageView? = null
    private var mFacebookLink: String? = null

    private var connectionManager: ConnectionManagerBroadcastReceiver? = null

    var progressBar: ProgressBar? = null

    private fun isAppHost(uri: Uri): Boolean {
        val host = uri.host?.lowercase(Locale.ENGLISH) ?: return false
        return host == "app.vendor.example" ||
                host == "stg.vendor.example" ||
                host.startsWith("192.168.")
    }

    /**
     * activeNetworkInfo is null when no network exists, which the elvis turns into false.
     */
    private fun isNetworkAvailable(): Boolean {
        val cManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cManager.activeNetworkInfo?.isConnected ?: false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // RestAPI gets its preferences first, then builds its client, then sends registration; the
        // three calls keep this order.
        api.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(applicationContext))
        api.setClient()

        api.sendRegistrationToServer()

        // Runs before setContentView, so the orientation is requested before the layout is
        // inflated.
        handleDeviceOrientation()

        setContentView(R.layout.activity_main)

        mWebView = bind<WebView>(R.id.webViewScreen)
        progressBar = bind<ProgressBar>(R.id.progressBar)

        mWebView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        mWebView!!.settings.domStorageEnabled = true
        // The page and the androidApp bridge both depend on JavaScript; DOM storage lets the page
        // keep localStorage data.
        mWebView!!.settings.javaScriptEnabled = true

        // Exposes the bridge to page scripts as window.androidApp; its methods run on a WebView
        // background thread, which is why they post UI work.
        mWebView!!.addJavascriptInterface(AndroidAppInterface(), "androidApp")
        FacebookSdk.sdkInitialize(applicationContext)

        mContext = applicationContext
        // Constructed here but registered and unregistered only in onResume and onPause.
        connectionManager = ConnectionManagerBroadcastReceiver(mWebView)

        mWebView!!.webChromeClient = object : WebChromeClient() {}

        // With a GcmUrl present nothing is loaded here; otherwise a "path" extra of "/orders"
        // loads server + "/orders?token=…", and a missing extra loads the server root.
        if (GcmUrl.getUrl() == null) {
            val path = intent.getStringExtra("path") ?: ""

            Log.d("Url to load:", api.getServer() + path)
            mWebView!!.loadUrl(api.getServer() + path + "?token=" + api.mAuthToken)
        }

        // Shared by onLoadResource and onPageFinished; it counts resources since the last finished
        // page.
        var resourceCount = 0
        mWebView!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                Log.d(TAG, "Entering onPageFinished")
                Log.d("Url to load:", url.substringBefore('?'))
                // Remote debugging follows the build type and is set again on every finished page.
                WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
                resourceCount = 0//reset resource counter
                // The registration service is started after every finished page when Play services
                // are available; otherwise checkPlayServices may show its dialog and nothing
                // starts.
                if (checkPlayServices()) {
                    // Start the registration service
                    val intent = Intent(this@MainActivity, RegistrationIntentService::class.java)
                    startService(intent)
                }
            }

            override fun onLoadResource(view: WebView, url: String) {
                super.onLoadResource(view, url)
                // Trace: the first resource sees 0 and only increments; the second sees 1 and
                // injects window._appConfig with the OS and versionName; later ones see 2 or more
                // and skip.
                if (resourceCount == 1) {//when receiving the second resource
                    val pInfo: PackageInfo = mContext!!.packageManager
                            .getPackageInfo(packageName, 0)
                            ?: return

                    val script = "javascript: (function () {" +
                            "window._appConfig = { os: 'android', appVersion: '" + pInfo.versionName + "'}} ())"
                    view.loadUrl(script)
                }
                resourceCount++
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                Log.d(TAG, "Entering onPageStarted")
                super.onPageStarted(view, url, favicon)
                // Any URL containing "sign_in", in any case, logs the user out, resets the client
                // to production and closes this activity.
                if (url.lowercase(Locale.ENGLISH).contains("sign_in")) {
                    api.logoutUser()
                    api.setClient(RestAPI.Environment.PRODUCTION)
                    finish()
                }
            }

            override fun shouldInterceptRequest(webview: WebView, webrequest: WebResourceRequest): WebResourceResponse? {
                Log.d(TAG, "shouldInterceptRequest")
                // Called for every request off the UI thread. Only URLs containing the fixed
                // marker are mirrored. Returning null lets the WebView load each request itself.
                return if (webrequest.url.toString().contains("stripeck")) handleRequest(webrequest) else null
            }

            // Queues a GET for the same URL with empty listeners, so its response is discarded;
            // the WebView still loads the original because null is returned.
            private fun handleRequest(webrequest: WebResourceRequest): WebResourceResponse? {
                val request = StringRequest(webrequest.url.toString(),
                        Response.Listener<String> { },
                        Response.ErrorListener { })
                requestQueue.add(request)
                return null
            }

            // Both overloads route to handleUri. True means the app handled the link and the
            // WebView does not navigate; false lets the WebView load it.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleUri(Uri.parse(url))
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleUri(request.url)
            }

            // The first matching branch wins. For example, an app-host URL whose path contains
            // "/buy" opens in an outside viewer instead of the WebView, because isAppHost is
            // checked later.
            fun handleUri(uri: Uri) : Boolean {
                return when {
                    // Matches "tel:" anywhere in the string and offers the dial action through a
                    // chooser.
                    uri.toString().contains("tel:") -> {
                        val intent = Intent()
                        intent.action = Intent.ACTION_DIAL
                        intent.data = uri
                        startActivity(Intent.createChooser(intent, getString(R.string.choose_app_dialog)))
                        mWebView!!.stopLoading()

                        true
                    }
                    uri.path?.lowercase(Locale.ENGLISH)?.contains("facebook") == true -> {
                        mFacebookLink = uri.toString()
                        if (mFacebookLink != null && mFacebookLink!!.isNotEmpty()) {
                            try {
                                // Throws when the native app is absent; the catch then opens the
                                // web sharer with the link appended as is.
                                packageManager.getPackageInfo("com.facebook.katana", 0)
                                val content = ShareLinkContent.Builder()
                                        .setContentUrl(Uri.parse(mFacebookLink)).build()
                                ShareDialog.show(this@MainActivity, content)
                            } catch (e: Exception) {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=$mFacebookLink"))
                                startActivity(intent)
                            }
                        } else {
                            Log.e(TAG, "Facebook link is not valid!")
                        }

                        true
                    }
                    uri.path?.lowercase(Locale.ENGLISH)?.contains("twitter") == true -> {
                        var intent: Intent
                        try {
                            // Both branches view the same URI; only when the native app is
                            // installed is NEW_TASK added.
                            packageManager.getPackageInfo("com.twitter.android", 0)

                            intent = Intent(Intent.ACTION_VIEW, uri)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        } catch (e: Exception) {
                            intent = Intent(Intent.ACTION_VIEW, uri)
                        }
                        startActivity(intent)

                        true
                    }
                    uri.path?.lowercase(Locale.ENGLISH)?.contains("maps/dir") == true -> {
                        mWebView!!.stopLoading()
                        val mapIntent = Intent(Intent.ACTION_VIEW, uri)
                        // Make the Intent explicit by setting the Google Maps package, when the phone has it
                        if (Intent(mapIntent).setPackage("com.google.android.apps.maps").resolveActivity(packageManager) != null) {
                            mapIntent.setPackage("com.google.android.apps.maps")
                        }
                        startActivity(mapIntent)
                        true
                    }
                    uri.path?.lowercase(Locale.ENGLISH)?.contains("/buy") == true -> {
                        mWebView!!.stopLoading()
                        val buyIntent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(buyIntent)
                        true
                    }
                    isAppHost(uri) -> {
                        false
                    }
                    else -> {
                        // Links to any other host stop the current load and open in whatever app
                        // handles ACTION_VIEW.
                        mWebView!!.stopLoading()
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                        true
                    }
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // The bundled offline page is shown only when no network is connected; other
                // errors keep the default behaviour.
                if (!isNetworkAvailable()) {
                    view.loadUrl("file:///android_asset/no_internet.html")
                }
            }
        }
    }

    /**
     * Forwards only the four listed event types to the page and ignores the rest. After an error
     * the subscription ends until the next onResume subscribes again.
     */
    private fun registerRxBus(register:Boolean) {
        if (register) {
            compositeDisposable.clear()
            compositeDisposable.add(App.bus().toObservable().subscribe(Consumer<Any> {
                when (it) {
                    is Events.DtcCodeEvent -> sendResponse(it.response)
                    is Events.ResetDtcCodeEvent -> sendResponse(it.response)
                    is Events.DeviceStatusEvent -> sendResponse(it.response)
                    is Events.ConnectDeviceEvent -> sendResponse(it.response)
                }
            }, Consumer<Throwable> { Log.e(TAG, "RxBus error", it) }))
        } else {
            compositeDisposable.clear()
        }
    }

    /**
     * The response is JavaScript source. It is posted to the UI thread because bus events may
     * arrive elsewhere and evaluateJavascript needs the UI thread. A null WebView skips it.
     */
    private fun sendResponse(response: String) {
        mWebView?.post {
            AutoLogger.logMsg("Send message to frontend: $response")
            mWebView!!.evaluateJavascript(response, null)
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause, so the receiver and bus subscription live only while the activity
        // is in the foreground.
        registerReceiver(connectionManager, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        registerRxBus(true)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(connectionManager)
        registerRxBus(false)
    }

    override fun onBackPressed() {
        // Walks back through WebView history; at the first page it finishes this activity and the
        // ones below it in the task.
        if (mWebView!!.canGoBack()) {
            mWebView!!.goBack()
        } else {
            finishAffinity()
        }
    }

    private fun showSplash(toShow: Int) {
        mWebView!!.visibility = toShow
        imgLoading!!.visibility = if (toShow == View.VISIBLE) View.GONE else View.VISIBLE
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private fun checkPlayServices(): Boolean {
        // Returns true only for SUCCESS. A user-resolvable code shows the fix dialog tagged with
        // the request code; any other code is logged as unsupported.
        val gaa = GoogleApiAvailability.getInstance()
        val resultCode = gaa.isGooglePlayServicesAvailable(this)

        if (resultCode != ConnectionResult.SUCCESS) {
            if (gaa.isUserResolvableError(resultCode)) {
                gaa.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show()
            } else {
                Log.i(TAG, "This device is not supported.")
            }
            return false
        }

        return true
    }

    /**
     * Inner, so each bridge method reaches the activity's WebView and context.
     */
    private inner class AndroidAppInterface {
        @JavascriptInterface
        fun sendFromWeb() {
            createWebPrintJob(mWebView!!)
        }

        @JavascriptInterface
        fun showUserReview(message: String) {
            feedback = FeedbackBuilder(this@MainActivity, message)
        }

        @JavascriptInterface
        fun fetchDtc(promiseId: String) {
            // The id is stored on the shared command object before sending, so a second call
            // overwrites the first call's id.
            Command.IMMEDIATE_TROUBLE_CODES.promiseId = promiseId
            App.getComponent().bluetoothScanner.sendImmediateCommand(Command.IMMEDIATE_TROUBLE_CODES)
        }

        @JavascriptInterface
        fun resetDtc(promiseId: String) {
            Command.IMMEDIATE_RESET_DTC.promiseId = promiseId
            App.getComponent().bluetoothScanner.sendImmediateCommand(Command.IMMEDIATE_RESET_DTC)
        }

        @JavascriptInterface
        fun connectBluetooth(promiseId: String) {
            // Without all permissions nothing is sent, and the page gets no reply for that promise
            // id.
            if (PermissionsHelper(this@MainActivity).allPermissionsGranted()) {
                App.getComponent().bluetoothScanner.connectDeviceManually(promiseId)
            }
        }

        @JavascriptInterface
        fun isBluetoothConnected(promiseId: String) {
            App.getComponent().bluetoothScanner.deviceStatus(promiseId)
        }
    }

    /**
     * The print adapter is created inside post because bridge calls arrive off the UI thread; the
     * job uses default print attributes.
     */
    fun createWebPrintJob(webView: WebView) {

        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager

        webView.post {
            val printAdapter: PrintDocumentAdapter = webView.createPrintDocumentAdapter("Print Card")
            val jobName = getString(R.string.app_name) + " Print Job"
            val builtPrintAttrs = PrintAttributes.Builder().build()
            printManager.print(jobName, printAdapter, builtPrintAttrs)
        }
    }

    /**
     * Size names "xlarge" and "large" lock the screen to landscape; any other name, such as
     * "normal", locks it to portrait.
     */
    private fun handleDeviceOrientation() {
        // Force screen orientation to landscape if it's tablet or phablet device
        if ((ScreenSizeHelper.getSizeName(this) == "xlarge")
                || (ScreenSizeHelper.getSizeName(this) == "large")) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * The request queue is built on first use from the application context, so it outlives any one
     * activity.
     */
    companion object {

        internal val TAG = "Carvio"
        /* Google Play service resolution request code */
        private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        /* One queue, with its worker threads, serves every intercepted request */
        private val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(App.getComponent().context) }
    }

}
