/*
 * Gives one latitude and longitude through a callback: a cached fix from any enabled provider when
 * it is under two minutes old, otherwise one live update from the preferred provider, raced
 * against a 15-second timeout on the main looper.
 */
package com.quaretia.boop.sensors

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

/**
 * Uma única posição do LocationManager: a última conhecida se for recente, senão uma
 * atualização de um provedor ativo, com limite de tempo. (null, null) se não houver.
 */
object NativeLocationHelper {
    private const val MAX_AGE_MS = 2 * 60 * 1000L
    private const val TIMEOUT_MS = 15_000L

    @SuppressLint("MissingPermission")
    fun fetchSingleLocation(context: Context, onResult: (Double?, Double?) -> Unit) {
        // Any exception, such as a SecurityException when location permission is missing, ends in
        // (null, null).
        try {
            val lm = context.getSystemService(LocationManager::class.java) ?: return onResult(null, null)
            val providers = lm.getProviders(true)
            // Age is measured on the wall clock against each fix's own time, and the newest fix
            // under MAX_AGE_MS wins.
            val recent = providers.mapNotNull { lm.getLastKnownLocation(it) }
                .filter { System.currentTimeMillis() - it.time < MAX_AGE_MS }
                .maxByOrNull { it.time }
            // On the early returns onResult runs at once inside this call; otherwise it runs later
            // on the main thread.
            if (recent != null) return onResult(recent.latitude, recent.longitude)

            // GPS is tried first, then network, then any other enabled provider; with none enabled
            // the result is (null, null) straight away.
            val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .firstOrNull { it in providers } ?: providers.firstOrNull() ?: return onResult(null, null)
            val handler = Handler(Looper.getMainLooper())
            // done makes onResult fire once, for whichever of the update and the timeout comes
            // first; both run on the main looper, so the flag needs no locking.
            var done = false
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    if (done) return
                    done = true
                    lm.removeUpdates(this)
                    onResult(location.latitude, location.longitude)
                }
            }
            lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            handler.postDelayed({
                if (!done) {
                    done = true
                    lm.removeUpdates(listener)
                    onResult(null, null)
                }
            }, TIMEOUT_MS)
        } catch (_: Exception) {
            onResult(null, null)
        }
    }
}
