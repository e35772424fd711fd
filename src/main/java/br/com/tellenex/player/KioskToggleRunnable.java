/*
 * Packages a kiosk toggle as a Runnable; run fetches the kiosk manager from the bridge's activity
 * when it executes, not when the task is built.
 */
package br.com.tellenex.player;

import org.jetbrains.annotations.NotNull;

// Runnable para alternar o kiosk mode na thread de UI: modo 0 desativa, os demais ativam.
public final class KioskToggleRunnable implements Runnable {
    public final int mode;
    @NotNull
    public final MainActivity.AndroidBridge androidBridge;

    public KioskToggleRunnable(@NotNull MainActivity.AndroidBridge androidBridge, int mode) {
        this.mode = mode;
        this.androidBridge = androidBridge;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.getKioskManager(this.androidBridge.getMainActivity()).disableKioskMode();
                return;
            // Any mode other than 0, negative values included, enables kiosk mode.
            default:
                MainActivity.getKioskManager(this.androidBridge.getMainActivity()).enableKioskMode();
        }
    }
}
