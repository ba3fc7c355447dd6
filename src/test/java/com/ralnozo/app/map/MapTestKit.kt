package com.ralnozo.app.map

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** ShadowWebView that keeps every evaluated script, not only the last one. */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

fun scriptsOf(web: WebView): List<String> = Shadow.extract<RecordingShadowWebView>(web).scripts

fun findWebView(activity: Activity): WebView? = find(activity.window.decorView)

private fun find(v: View): WebView? =
    v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

/** Calls a method of the page's ChargerMapBridge as the page's script would, then runs the posted work. */
fun callBridge(web: WebView, method: String, vararg args: Any) {
    val bridge = shadowOf(web).getJavascriptInterface("ChargerMapBridge")
    val types = args.map { if (it is Int) Int::class.javaPrimitiveType!! else Double::class.javaPrimitiveType!! }
    bridge.javaClass.getMethod(method, *types.toTypedArray()).apply { isAccessible = true }.invoke(bridge, *args)
    shadowOf(Looper.getMainLooper()).idle()
}

/** What the WebViewClient hears when the page has loaded. */
fun finishPageLoad(web: WebView) {
    shadowOf(web).webViewClient.onPageFinished(web, "file:///android_asset/leaflet/")
}
