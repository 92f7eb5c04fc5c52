/*
 * Stand-in for CameraX's PreviewView (androidx.camera.view): an empty view, since the camera
 * stand-in renders no preview. Only the members that QRCodeScannerActivity calls.
 */
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
