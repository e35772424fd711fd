package br.com.tellenex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Receiver chamado pelo AlarmManager a cada tick do watchdog.
 *
 * Fluxo:
 *  1. Verifica paragem intencional → suprime reinício se ativa.
 *  2. Lê o heartbeat (PREF_HEARTBEAT_MS); se mais antigo que STALE_THRESHOLD_MS,
 *     relança a MainActivity.
 *  3. Reagenda o próximo tick.
 */
public class WatchdogReceiver extends BroadcastReceiver {
    private static final String TAG = "WatchdogReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored and nothing is rescheduled.
        if (!WatchdogManager.ACTION_WATCHDOG_ALARM.equals(action)) return;

        // ── 1. Verificar paragem intencional ─ suprime reinício se ativa ──────
        boolean intentionalStop = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(WatchdogManager.PREF_INTENTIONAL_STOP, false);

        if (intentionalStop) {
            Log.d(TAG, "Paragem intencional ativa — tick suprimido");
            // This returns before rescheduling, so ticks stop until WatchdogManager.start
            // schedules again.
            return;
        }

        // ── 2. Verificar heartbeat ────────────────────────────────────────────
        long lastHeartbeat = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(WatchdogManager.PREF_HEARTBEAT_MS, 0L);

        // Both values are wall-clock times. Example: heartbeat at 10:00:00 and tick at 10:06:00
        // give an age of 360 s, which is over 300 s, so the activity is relaunched.
        long now     = System.currentTimeMillis();
        long ageSec  = (now - lastHeartbeat) / 1000L;
        long thrSec  = WatchdogManager.STALE_THRESHOLD_MS / 1000L;

        Log.d(TAG, "Watchdog tick — heartbeat age: " + ageSec + "s (threshold: " + thrSec + "s)");

        // 0 means no heartbeat was ever stored. The test is strictly greater, so an age of exactly
        // 300 000 ms is not stale. A negative age after the clock moves back never counts as
        // stale.
        if (lastHeartbeat == 0L || (now - lastHeartbeat) > WatchdogManager.STALE_THRESHOLD_MS) {
            Log.w(TAG, "Heartbeat EXPIRADO (" + ageSec + "s) — relançando MainActivity");
            relaunchMainActivity(context);
        }

        // ── 3. Reagendar próximo tick ─────────────────────────────────────────
        new WatchdogManager(context).scheduleNextAlarm();
    }

    private void relaunchMainActivity(Context context) {
        // The exception is caught so a failed launch cannot skip the rescheduling after this call,
        // which would stop the watchdog.
        try {
            Intent launch = new Intent(context, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK         → necessário a partir de contexto não-Activity
            // FLAG_ACTIVITY_CLEAR_TOP        → não empilha instâncias existentes
            // FLAG_ACTIVITY_SINGLE_TOP       → reusa instância se for o topo
            launch.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            context.startActivity(launch);
            Log.i(TAG, "MainActivity relançada pelo watchdog");
        } catch (Exception e) {
            Log.e(TAG, "Falha ao relançar MainActivity", e);
        }
    }
}
