// Stand-in for the WebView provider's reading of a file chooser's result (a Robolectric shadow):
// Robolectric has no WebView provider. RESULT_OK gives the picked file's Uri, anything else null.
package com.quaretia.boop.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            if (resultCode == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null
    }
}
