package com.ralnozo.app.ui.widgets

import android.webkit.WebView
import com.ralnozo.app.data.Charger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Drives the charger map page inside a [WebView]. Calls made before the page has finished
 * loading are queued and flushed in order by [onPageFinished].
 */
class MapController(val webView: WebView) {
    @Volatile private var ready = false
    private val pending = mutableListOf<String>()

    /** Marks the page as loaded and runs the queued scripts. */
    fun onPageFinished() {
        ready = true
        // Scripts run in the order they were queued, and the queue is emptied so a second call
        // doesn't replay them.
        pending.forEach { webView.evaluateJavascript(it, null) }
        pending.clear()
    }

    private fun js(script: String) {
        // Before onPageFinished, scripts are held in pending because the page's window functions
        // may not exist yet.
        if (ready) webView.evaluateJavascript(script, null) else pending.add(script)
    }

    private var lastJson: String? = null

    /** Render (or refresh) the charger pins. Redundant identical refreshes are skipped. */
    fun renderChargers(chargers: List<Charger>) {
        val arr = JsonArray(
            chargers.mapNotNull { c ->
                val lat = c.lat() ?: return@mapNotNull null
                val lng = c.lng() ?: return@mapNotNull null
                JsonObject(
                    mapOf(
                        "id" to JsonPrimitive(c.id),
                        "lat" to JsonPrimitive(lat),
                        "lng" to JsonPrimitive(lng),
                        "title" to JsonPrimitive(c.title),
                        "address" to JsonPrimitive(c.address),
                        "power_type" to JsonPrimitive(c.power_type),
                        "connector_types" to JsonArray(c.connector_types.map { JsonPrimitive(it) }),
                        "payment_model" to JsonPrimitive(c.payment_model),
                    ),
                )
            },
        )
        val json = Json.encodeToString(JsonArray.serializer(), arr)
        // lastJson is updated even when the script is only queued, so an identical list sent
        // before the page loads is still skipped.
        if (json == lastJson) return
        lastJson = json
        // The JSON reaches the page as a quoted JS string, not as an object literal.
        js("window.renderChargers(${quote(json)})")
    }

    fun focusCharger(id: Int) = js("window.focusCharger($id)")
    fun clearFocus() = js("window.clearFocus()")
    fun fitAll() = js("window.fitAll()")
    fun setMode(mode: String) = js("window.setMode(${quote(mode)})")
    fun setPickLocation(lat: Double, lng: Double) = js("window.setPickLocation($lat, $lng)")
    /**
     * The guard makes this a no-op when the page doesn't define invalidateMap.
     */
    fun invalidate() = js("window.invalidateMap && window.invalidateMap()")

    /** Quote a string as a single-quoted JS string literal, escaping backslashes, quotes and newlines. */
    private fun quote(s: String): String =
        "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'"
}
