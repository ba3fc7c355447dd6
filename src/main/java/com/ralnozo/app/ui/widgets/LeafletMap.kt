package com.ralnozo.app.ui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.ralnozo.app.data.Charger
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Host composable for the Leaflet map rendered inside a WebView.
 *
 * Modes:
 *  - view (default): draw chargers, [onChargerClick] is fired from the page.
 *  - pick: the page reports `(lat, lng)` via [onLocationPicked]. An initial
 *    location can be passed via [initialLocation].
 *
 * The Leaflet page is bundled in `assets/leaflet/map.html`; its
 * `__TILE_PROXY_URL__` placeholder is replaced with [tileProxyUrl]. Tile
 * requests are fetched on the Android side with OkHttp.
 *
 * Every JS console message is logged via `android.util.Log.d` with tag
 * `LeafletMap`.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun LeafletMap(
    modifier: Modifier = Modifier,
    chargers: List<Charger> = emptyList(),
    tileProxyUrl: String = "",
    onChargerClick: ((Int) -> Unit)? = null,
    pickMode: Boolean = false,
    initialLocation: Pair<Double, Double>? = null,
    onLocationPicked: ((Double, Double) -> Unit)? = null,
    onControllerReady: ((MapController) -> Unit)? = null,
) {
    val context = LocalContext.current

    // Capture the latest callbacks so the JS interface (created once) always
    // invokes the freshly-bound lambdas.
    val clickState by rememberUpdatedState(onChargerClick)
    val pickedState by rememberUpdatedState(onLocationPicked)

    // (Re)render markers and sync the map mode whenever inputs change.
    AndroidView(
        modifier = modifier,
        factory = { ctx: Context ->
            WebView(ctx).apply {
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    allowFileAccess = true
                    // File URLs may load bundled assets but cannot read other files or reach other
                    // origins.
                    allowFileAccessFromFileURLs = false
                    allowUniversalAccessFromFileURLs = false
                }
                setBackgroundColor(Color.rgb(0xEB, 0xEB, 0xEB))

                val controller = MapController(this)
                // The update block gets the controller back from the tag, since factory runs only
                // once per WebView.
                tag = controller

                // Invalidate the map size shortly after the WebView gets a
                // non-empty layout.
                addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
                    val w = r - l
                    val h = b - t
                    if (w > 0 && h > 0) {
                        // This fires on every layout change with a non-zero size, including
                        // resizes, and each one queues its own invalidate.
                        postDelayed({ controller.invalidate() }, 200L)
                    }
                }

                // JS → Kotlin bridge.
                val bridge = object {
                    @JavascriptInterface
                    fun onChargerClick(id: Int) {
                        // @JavascriptInterface methods run on a WebView background thread, so post
                        // moves the callback onto the UI thread before it reaches Compose state.
                        post { clickState?.invoke(id) }
                    }

                    @JavascriptInterface
                    fun onLocationPicked(lat: Double, lng: Double) {
                        post { pickedState?.invoke(lat, lng) }
                    }
                }
                // The page calls these as ChargerMapBridge.onChargerClick(id) and
                // ChargerMapBridge.onLocationPicked(lat, lng). Only the annotated methods are
                // exposed.
                addJavascriptInterface(bridge, "ChargerMapBridge")

                webChromeClient = object : WebChromeClient() {
                    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                        val level = consoleMessage.messageLevel()
                        val msg = consoleMessage.message()
                        val src = consoleMessage.sourceId()
                        val line = consoleMessage.lineNumber()
                        Log.d("LeafletMap", "JS[$level]: $msg ($src:$line)")
                        // Returning true marks the message as handled, so WebView does not log it
                        // a second time.
                        return true
                    }
                }

                webViewClient = object : WebViewClient() {
                    // OkHttp client dedicated for tile fetches: short timeouts so a
                    // slow network never blocks a WebView thread indefinitely; on
                    // failure the default loader takes over.
                    private val tileHttpClient: OkHttpClient = OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build()

                    override fun onReceivedError(
                        view: WebView,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        Log.e(
                            "LeafletMap",
                            "onReceivedError: ${error?.description} (code ${error?.errorCode}) url=${request?.url}"
                        )
                    }

                    // WebView calls this off the main thread, which is why the blocking execute()
                    // below is allowed here.
                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest
                    ): WebResourceResponse? {
                        val url = request.url
                        // Only hijack backend tile proxy requests. Everything else
                        // (asset fetches, navigation) lets the default loader run.
                        val isTile = url.path?.endsWith("/maps/tile/") == true
                        // A null result means WebView loads the URL its normal way.
                        if (!isTile) return null
                        return try {
                            val resp = tileHttpClient.newCall(
                                Request.Builder().url(url.toString()).build()
                            ).execute()
                            if (resp.isSuccessful) {
                                Log.d("LeafletMap", "tile OK ${resp.code} $url")
                                // The body stream goes to WebView, which reads it, so the response
                                // is not closed on this path. With no Content-Type header the tile
                                // is served as image/png, and the charset stays null for binary
                                // data.
                                resp.body?.byteStream().let { stream ->
                                    WebResourceResponse(
                                        resp.header("Content-Type") ?: "image/png",
                                        null,
                                        stream
                                    )
                                }
                            } else {
                                Log.d("LeafletMap", "tile HTTP ${resp.code} $url")
                                // Close the unread body so its connection is released before
                                // WebView fetches the tile itself.
                                resp.close()
                                null
                            }
                        } catch (e: Exception) {
                            // Timeouts and I/O errors also end here, and returning null hands the
                            // request back to WebView.
                            Log.e("LeafletMap", "tile intercept failed: ${e.message}")
                            null
                        }
                    }

                    override fun onPageFinished(view: WebView, url: String) {
                        controller.onPageFinished()
                    }
                }

                // The placeholder is filled once, when the WebView is created, and the page keeps
                // that value afterwards.
                val html = ctx.assets.open("leaflet/map.html")
                    .bufferedReader()
                    .use { it.readText() }
                    .replace("__TILE_PROXY_URL__", tileProxyUrl)

                // Load the page relative to the bundled leaflet assets folder.
                val baseHtmlUrl = "file:///android_asset/leaflet/"
                // With this base URL, relative script and style paths in map.html resolve to the
                // bundled leaflet assets.
                loadDataWithBaseURL(baseHtmlUrl, html, "text/html", "utf-8", null)
                // This is called as soon as loading starts, before onPageFinished has run.
                onControllerReady?.invoke(controller)
            }
        },
        update = { webView ->
            val controller = webView.tag as? MapController ?: return@AndroidView

            // Always rebind for the latest pickMode / initialLocation so a
            // mode change paints the right thing.
            controller.renderChargers(chargers)

            if (pickMode) {
                controller.setMode("pick")
                // When initialLocation is null, no pick location is sent to the page.
                if (initialLocation != null) {
                    controller.setPickLocation(initialLocation.first, initialLocation.second)
                }
            } else {
                controller.setMode("view")
            }
        }
    )
}
