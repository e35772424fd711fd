package br.com.tellenex.player;

import android.view.View;

import org.jetbrains.annotations.NotNull;

// Volta a ocultar a System UI quando ela sai do modo fullscreen.
// visibility bit 0x00000004 == SYSTEM_UI_FLAG_FULLSCREEN: cleared when bar shows.
public final class KioskVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

    @NotNull
    public final KioskModeManager kioskManager;

    public KioskVisibilityListener(@NotNull KioskModeManager kioskManager) {
        this.kioskManager = kioskManager;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // Bit 4 clear means the bars came back, so they are hidden again. Callbacks with the bit
        // set need no action.
        if ((visibility & 4) == 0) KioskModeManager.hideSystemUiOf(this.kioskManager);
    }
}
