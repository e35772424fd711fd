package tasks;

import br.com.tellenex.player.MainActivity;

import org.jetbrains.annotations.NotNull;

// Runnable do heartbeat: o tipo 3 regrava o heartbeat do watchdog na MainActivity e se reagenda.
public final class HeartbeatRunnable implements Runnable {
    public final int kind;
    @NotNull
    public final Object target;

    public HeartbeatRunnable(int kind, @NotNull Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3:
                MainActivity.beatHeart((MainActivity) this.target);
                break;
            default:
                break;
        }
    }
}
