package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

// Registro de receivers no Android 13+ (API 33), que exige a flag de exportação explícita.
public final class ReceiverCompat {
    private ReceiverCompat() {}

    // Os broadcasts vêm do próprio app, então o receiver não é exportado.
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
