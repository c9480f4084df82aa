/*
 * Ends a Compose disposable effect by unregistering a lifecycle observer from its owner and then
 * detaching an osmdroid MapView.
 */
package com.example.ui.host

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.osmdroid.views.MapView

class MapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first means no further lifecycle events reach it once the map is
        // detached.
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onDetach()
    }
}
