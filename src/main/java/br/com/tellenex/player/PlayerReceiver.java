/*
 * Maps the command type carried in a player-command broadcast onto a restart or shutdown call,
 * made on a fresh AndroidBridge bound to the target activity. Any other value, including a missing
 * extra, is logged and dropped.
 */
package br.com.tellenex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.jetbrains.annotations.NotNull;

// Receiver de comandos remotos do player (ACTION_PLAYER_COMMAND): tipo 0 executa restart/shutdown na MainActivity.
public final class PlayerReceiver extends BroadcastReceiver {
    public final int kind;
    @NotNull
    public final Object target;

    public PlayerReceiver(int kind, @NotNull Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any kind other than 0 makes the receiver do nothing. For kind 0 the target must be a
        // MainActivity, or the cast below throws.
        if (this.kind != 0) return;
        MainActivity activity = (MainActivity) this.target;
        String commandType = intent.getStringExtra(MainActivity.EXTRA_COMMAND_TYPE);
        Log.i("MainActivity", "Comando remoto recebido: " + commandType);
        if ("restart".equals(commandType)) {
            activity.new AndroidBridge().restart();
        } else if ("shutdown".equals(commandType)) {
            activity.new AndroidBridge().shutdown();
        } else {
            Log.w("MainActivity", "Comando remoto desconhecido ignorado: " + commandType);
        }
    }
}
