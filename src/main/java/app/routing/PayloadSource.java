/*
 * Marks a payload as text (kind 0) or bytes (kind 1); the byte constructor rejects null and leaves
 * text null.
 */
package app.routing;

import java.util.Objects;

public final class PayloadSource {
    public final String text;
    public final int kind;

    public PayloadSource(String str) {
        this.text = str;
        this.kind = 0;
    }

    public PayloadSource(byte[] bArr) {
        Objects.requireNonNull(bArr);
        this.text = null;
        this.kind = 1;
    }
}
