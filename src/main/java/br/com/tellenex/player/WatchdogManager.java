package br.com.tellenex.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Watchdog – monitor de aliveness do TV Player.
 *
 * Mecanismo:
 * • A cada ALARM_INTERVAL_MS (2 min) um alarme é disparado via AlarmManager.
 * • WatchdogReceiver lê PREF_HEARTBEAT_MS; se o heartbeat tiver mais de
 *   STALE_THRESHOLD_MS (5 min), relança a MainActivity.
 * • Paragens intencionais ({@link #markIntentionalStop()}) cancelam o alarme e
 *   suprimem os ticks no WatchdogReceiver.
 *
 * Permissão necessária para alarmes exatos (Android 12+):
 *   &lt;uses-permission android:name="android.permission.SCHEDULE_EXACT_ALARM" /&gt;
 */
public class WatchdogManager {
    /**
     * Every alarm in this cycle is single-shot. Ticks continue only because WatchdogReceiver calls
     * scheduleNextAlarm after each one.
     */
    private static final String TAG = "WatchdogManager";

    // ── Constantes ────────────────────────────────────────────────────────────

    /** Intervalo entre verificações do watchdog. */
    private static final long ALARM_INTERVAL_MS = 2L * 60 * 1000;   // 2 min

    /** Threshold de staleness do heartbeat para declarar o TV preso. */
    static final long STALE_THRESHOLD_MS = 5L * 60 * 1000;           // 5 min

    static final String ACTION_WATCHDOG_ALARM = "br.com.tellenex.player.WATCHDOG_ALARM";

    /** Chave do timestamp do último heartbeat. */
    static final String PREF_HEARTBEAT_MS = "watchdog_heartbeat_ms";

    /** Chave da flag de paragem intencional. */
    static final String PREF_INTENTIONAL_STOP = "watchdog_intentional_stop";

    /** Request code do PendingIntent. */
    private static final int REQUEST_CODE = 9922;

    // ── Campos ────────────────────────────────────────────────────────────────

    private final Context           context;
    private final AlarmManager      alarmManager;

    // ── Construtor ────────────────────────────────────────────────────────────

    public WatchdogManager(Context context) {
        // The application context is kept because this object is created from both an Activity and
        // a receiver. Alarms and preferences then work no matter which Activity created it.
        this.context      = context.getApplicationContext();
        this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
    }

    // ── API pública ──────────────────────────────────────────────────────────

    /**
     * Inicia o ciclo do watchdog: limpa a flag de paragem intencional, grava o
     * heartbeat inicial e agenda o primeiro alarme.
     */
    public void start() {
        Log.d(TAG, "Watchdog iniciado");
        // The flag is cleared before scheduling. Otherwise the first tick could still read true
        // and return without rescheduling, which ends the cycle right after start.
        clearIntentionalStop();
        // The heartbeat is written before the first alarm. The tick 2 min later then sees an age
        // under the 5 min threshold and does not relaunch.
        updateHeartbeat();
        scheduleNextAlarm();
    }

    /**
     * Para o watchdog definitivamente (onDestroy da MainActivity).
     * Cancela o alarme pendente.
     */
    public void stop() {
        Log.d(TAG, "Watchdog cancelado (onDestroy)");
        // Only the alarm is cancelled and the intentional-stop flag is left as it is. A receiver
        // tick that is already running still reschedules.
        cancelAlarm();
    }

    /**
     * Marca uma paragem intencional: persiste a flag e cancela o alarme.
     */
    public void markIntentionalStop() {
        Log.i(TAG, "Watchdog: paragem intencional — alarme cancelado");
        // The flag is written before the alarm is cancelled. A tick that was already delivered
        // then reads true and returns without rescheduling.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_INTENTIONAL_STOP, true)
                .apply();
        cancelAlarm();
    }

    /**
     * Grava o timestamp atual como heartbeat.
     */
    public void updateHeartbeat() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_HEARTBEAT_MS, System.currentTimeMillis())
                .apply();
        Log.v(TAG, "Heartbeat atualizado: " + System.currentTimeMillis());
    }

    /**
     * Agenda (ou reagenda) o próximo alarme do watchdog.
     * Chamado pelo WatchdogReceiver depois de processar um tick.
     * <p>
     * Usa {@code setExactAndAllowWhileIdle} para garantir execução mesmo em Doze mode.
     */
    public void scheduleNextAlarm() {
        // On Android 12+ without the exact-alarm grant, setExactAndAllowWhileIdle throws
        // SecurityException. set() is inexact and may not fire in Doze, so ticks can arrive well
        // after 2 min.
        if (!canScheduleExact()) {
            Log.w(TAG, "SCHEDULE_EXACT_ALARM não concedida — usando set() como fallback");
            // Fallback inexato: o OS pode atrasar, mas garante o reagendamento
            long triggerAt = SystemClock.elapsedRealtime() + ALARM_INTERVAL_MS;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, buildPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT));
            return;
        }
        long triggerAt = SystemClock.elapsedRealtime() + ALARM_INTERVAL_MS;
        // The same action, component and request code give the same PendingIntent. Rescheduling
        // therefore replaces the pending alarm instead of adding another.
        PendingIntent pi = buildPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
        Log.d(TAG, "Próximo tick do watchdog em " + (ALARM_INTERVAL_MS / 60000) + " min (setExactAndAllowWhileIdle)");
    }

    // ── Helpers privados ─────────────────────────────────────────────────────

    private boolean canScheduleExact() {
        // canScheduleExactAlarms exists only from API 31 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return alarmManager.canScheduleExactAlarms();
        }
        return true; // Pré-Android 12: não requer permissão especial
    }

    private void cancelAlarm() {
        // With FLAG_NO_CREATE, the call returns null when no matching PendingIntent exists, so
        // cancelling never creates one. pi.cancel() also drops it, so later lookups return null.
        PendingIntent pi = buildPendingIntent(PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            alarmManager.cancel(pi);
            pi.cancel();
        }
    }

    /**
     * Flags are not part of the PendingIntent's identity, so calls with different flags resolve to
     * the same one. FLAG_IMMUTABLE is required when targeting API 31+.
     */
    private PendingIntent buildPendingIntent(int flags) {
        Intent intent = new Intent(ACTION_WATCHDOG_ALARM);
        intent.setClass(context, WatchdogReceiver.class);
        return PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                flags | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private void clearIntentionalStop() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_INTENTIONAL_STOP, false)
                .apply();
    }
}
