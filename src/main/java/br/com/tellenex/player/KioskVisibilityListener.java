package br.com.tellenex.player;

import android.view.View;

import org.jetbrains.annotations.NotNull;

// Volta a ocultar a System UI quando ela sai do modo fullscreen.
public final class KioskVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

    @NotNull
    public final KioskModeManager kioskManager;

    public KioskVisibilityListener(@NotNull KioskModeManager kioskManager) {
        this.kioskManager = kioskManager;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // SYSTEM_UI_FLAG_FULLSCREEN clear means the bars came back, so they are hidden again.
        // Callbacks with the flag set need no action.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) KioskModeManager.hideSystemUiOf(this.kioskManager);
    }
}
