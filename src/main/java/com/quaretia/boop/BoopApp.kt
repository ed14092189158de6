/*
 * Sets up the app process: each start registers the alerts notification channel and enqueues one
 * periodic, network-bound worker that syncs notifications in the background. Acting as the
 * configuration provider lets WorkManager start on demand with default settings.
 */
package com.quaretia.boop

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.quaretia.boop.notifications.BoopSyncWorker
import java.util.concurrent.TimeUnit

class BoopApp : Application(), Configuration.Provider {
    companion object {
        const val CHANNEL_ALERTS = "boop_alerts"
    }

    // WorkManager se inicializa sob demanda com esta configuração.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Creating a channel whose id already exists only updates its name and description, so
        // this can run on every launch.
        createNotificationChannels()
        scheduleBackgroundNotificationSync()
    }

    private fun createNotificationChannels() {
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        val alerts = NotificationChannel(
            CHANNEL_ALERTS,
            "Boop — Direct, Amigos, Comissões e Eventos",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Notificações da rede social Boop (Example Network)"
        }
        mgr.createNotificationChannel(alerts)
    }

    /**
     * Registra um trabalho periódico em background (a cada 15 minutos, com rede)
     * para sincronizar as notificações.
     */
    private fun scheduleBackgroundNotificationSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Fifteen minutes is the shortest period WorkManager accepts for periodic work, and the
        // worker runs only while a network is connected.
        val req = PeriodicWorkRequestBuilder<BoopSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()
        // KEEP leaves an already enqueued job with this name untouched, so relaunching neither
        // resets its schedule nor adds a duplicate.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "boop_notification_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            req,
        )
    }
}
