/*
 * Stores the screen's credentials and a device token in the default shared preferences. Every
 * write uses apply, so new values are visible in memory at once and reach disk asynchronously.
 * Whether credentials exist depends only on the stored email. The device token is kept and cleared
 * separately from the credentials.
 */
package br.com.tellenex.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Guarda as credenciais da tela e o device token nas SharedPreferences padrão.
 * screen_code e screen_id usam as mesmas chaves que o AndroidBridge, o cache de mídia
 * e o serviço de comandos leem.
 */
public class SignageAuthManager {

    private static final String KEY_EMAIL = "auth_email";
    private static final String KEY_PASSWORD = "auth_password";
    private static final String KEY_SCREEN_CODE = "screen_code";
    private static final String KEY_SCREEN_ID = "screen_id";
    private static final String KEY_LAST_LOGIN = "auth_last_login_ms";
    private static final String KEY_DEVICE_TOKEN = "device_token";

    public static class AuthCredentials {
        public final String email;
        public final String password;
        public final String screenCode;
        public final String screenId;

        public AuthCredentials(String email, String password, String screenCode, String screenId) {
            this.email = email;
            this.password = password;
            this.screenCode = screenCode;
            this.screenId = screenId;
        }
    }

    private final SharedPreferences prefs;

    public SignageAuthManager(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public void saveCredentials(String email, String password, String screenCode, String screenId) {
        // All four keys go into one edit, so they are committed together.
        prefs.edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_SCREEN_CODE, screenCode)
                .putString(KEY_SCREEN_ID, screenId)
                .apply();
    }

    /** Null quando nenhuma credencial foi salva. */
    public AuthCredentials getSavedCredentials() {
        String email = prefs.getString(KEY_EMAIL, null);
        // An absent email means no credentials, even if other keys are set. Missing password, code
        // or id come back as empty strings.
        if (email == null) return null;
        return new AuthCredentials(email,
                prefs.getString(KEY_PASSWORD, ""),
                prefs.getString(KEY_SCREEN_CODE, ""),
                prefs.getString(KEY_SCREEN_ID, ""));
    }

    public boolean isAuthenticated() {
        AuthCredentials credentials = getSavedCredentials();
        // Requires a non-empty email and a non-empty screen id. A saved email with an empty screen
        // id still counts as not authenticated.
        return credentials != null && !credentials.email.isEmpty()
                && credentials.screenId != null && !credentials.screenId.isEmpty();
    }

    public void updateLastLogin() {
        prefs.edit().putLong(KEY_LAST_LOGIN, System.currentTimeMillis()).apply();
    }

    public void clearCredentials() {
        // Also removes the last-login time, but leaves the device token in place.
        prefs.edit()
                .remove(KEY_EMAIL)
                .remove(KEY_PASSWORD)
                .remove(KEY_SCREEN_CODE)
                .remove(KEY_SCREEN_ID)
                .remove(KEY_LAST_LOGIN)
                .apply();
    }

    public void saveDeviceToken(String deviceToken) {
        prefs.edit().putString(KEY_DEVICE_TOKEN, deviceToken).apply();
    }

    /** Null quando nenhum token foi salvo. */
    public String getDeviceToken() {
        // An empty string counts as a saved token for hasDeviceToken; only an absent key yields
        // null.
        return prefs.getString(KEY_DEVICE_TOKEN, null);
    }

    public boolean hasDeviceToken() {
        return getDeviceToken() != null;
    }

    public void clearDeviceToken() {
        prefs.edit().remove(KEY_DEVICE_TOKEN).apply();
    }
}
