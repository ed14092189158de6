/*
 * Listens to the accelerometer at UI rate and turns the length of each acceleration vector, in
 * multiples of standard gravity, into shake events for the callback given to the constructor;
 * register and unregister bracket the listening.
 */
package com.quaretia.boop.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.sqrt

/**
 * Chama [onShake] uma vez por chacoalhada: aceleração bem acima da gravidade,
 * com um intervalo de silêncio depois de cada uma.
 */
class ShakeDetector(private val onShake: () -> Unit) : SensorEventListener {
    /**
     * Starting at minus the quiet time lets the very first shake fire, since the boot clock is
     * already positive.
     */
    private var lastShakeMs = -QUIET_MS

    fun register(context: Context) {
        // Without a sensor service or an accelerometer, register does nothing and no shake is ever
        // reported.
        val sm = context.getSystemService(SensorManager::class.java) ?: return
        val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI)
    }

    fun unregister(context: Context) {
        context.getSystemService(SensorManager::class.java)?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        // At rest this is about 1 g; e.g. readings (0, 20, 15) m/s² give 25 / 9.81 ≈ 2.55 g, above
        // the 2.5 threshold.
        val gForce = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        val now = SystemClock.elapsedRealtime()
        if (gForce > SHAKE_THRESHOLD_G && now - lastShakeMs > QUIET_MS) {
            lastShakeMs = now
            onShake()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        private const val SHAKE_THRESHOLD_G = 2.5f
        private const val QUIET_MS = 1000L
    }
}
