/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle): a camera is a device.
 * Only the members that QRCodeScannerActivity calls; it binds use cases to the picture camera of
 * androidx.camera.core's stand-in.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val boundUseCases = mutableListOf<UseCase>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        synchronized(boundUseCases) { boundUseCases.addAll(useCases) }
        useCases.forEach {
            it.bound = true
            it.onBind()
        }
    }

    fun unbindAll() {
        val unbound = synchronized(boundUseCases) { boundUseCases.toList().also { boundUseCases.clear() } }
        unbound.forEach { it.bound = false }
    }

    companion object {
        private val provider = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(provider)
    }
}
