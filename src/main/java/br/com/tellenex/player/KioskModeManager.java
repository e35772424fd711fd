package br.com.tellenex.player;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Gerenciador do modo kiosk que implementa todas as configurações necessárias
 * para transformar o app em um launcher fixo e bloqueado
 */
public class KioskModeManager {
    
    private static final String TAG = "KioskModeManager";
    
    private Activity activity;
    private boolean isKioskModeEnabled = false;
    
    public KioskModeManager(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * Ativa o modo kiosk completo
     */
    public void enableKioskMode() {
        try {
            Log.d(TAG, "Enabling kiosk mode...");
            
            // Kept first: a throw from the first three steps skips the launcher check and the
            // device-owner policies.
            enableFullscreen();
            keepScreenOn();
            hideSystemUI();
            setAsDefaultLauncher();
            
            // Tentar aplicar configurações avançadas se for device owner
            applyDeviceOwnerPolicies();
            
            // Still set when the launcher check or device-owner policies fail, since those catch
            // their own errors. Only a throw from the first three steps leaves it false.
            isKioskModeEnabled = true;
            Log.d(TAG, "Kiosk mode enabled successfully");
            
        } catch (Exception e) {
            Log.e(TAG, "Error enabling kiosk mode", e);
        }
    }
    
    /**
     * Desativa o modo kiosk
     */
    public void disableKioskMode() {
        try {
            Log.d(TAG, "Disabling kiosk mode...");
            
            showSystemUI();
            // Clears only KEEP_SCREEN_ON. The other window flags set in enableFullscreen, such as
            // SHOW_WHEN_LOCKED and FULLSCREEN, stay set.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
            // Remover políticas de device owner se aplicadas
            if (isDeviceOwner()) {
                try {
                    DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    if (dpm != null) {
                        ComponentName adminComponent = getAdminComponent();
                        dpm.setStatusBarDisabled(adminComponent, false);
                        dpm.setKeyguardDisabled(adminComponent, false);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao remover políticas de device owner", e);
                }
                // Runs only for a device owner, and runs even if resetting the policies above
                // failed.
                stopLockTask();
            }
            
            isKioskModeEnabled = false;
            Log.d(TAG, "Kiosk mode disabled");
            
        } catch (Exception e) {
            Log.e(TAG, "Error disabling kiosk mode", e);
        }
    }
    
    /**
     * Configura modo fullscreen removendo barras do sistema
     */
    private void enableFullscreen() {
        Window window = activity.getWindow();
        // requestFeature throws once the window has content, so it is asked only before the decor
        // exists; later calls (onResume, focus, JS) keep the NoActionBar theme's title-less window.
        if (window.peekDecorView() == null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN | 
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
            WindowManager.LayoutParams.FLAG_FULLSCREEN | 
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
        Log.d(TAG, "Fullscreen mode configured");
    }
    
    /**
     * Oculta as barras de navegação e status bar
     */
    private void hideSystemUI() {
        View decorView = activity.getWindow().getDecorView();
        
        // Configurar visibilidade do sistema UI
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        
        // IMMERSIVE_STICKY only has an effect together with HIDE_NAVIGATION or FULLSCREEN. The
        // LAYOUT_ flags lay content out as if the bars were absent, so it does not shift when they
        // reappear.
        decorView.setSystemUiVisibility(uiOptions);
        
        // Listener para quando o sistema mostra as barras novamente
        decorView.setOnSystemUiVisibilityChangeListener(new KioskVisibilityListener(this));
        
        // Each call replaces the previous listener on the decor view, so repeated calls do not
        // stack listeners.
        Log.d(TAG, "System UI hidden");
    }
    
    /**
     * Mostra novamente as barras do sistema
     */
    private void showSystemUI() {
        View decorView = activity.getWindow().getDecorView();
        // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every flag set in hideSystemUI. The
        // visibility listener stays registered.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
    
    /**
     * Mantém a tela sempre ligada
     */
    private void keepScreenOn() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d(TAG, "Screen will stay on");
    }
    
    /**
     * Verifica se o app pode ser definido como launcher padrão do sistema
     */
    private void setAsDefaultLauncher() {
        try {
            PackageManager pm = activity.getPackageManager();
            String packageName = activity.getPackageName();
            
            // Intent de home/launcher restrito a este pacote
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // Restricting to this package makes the lookup reflect only this app's manifest. It
            // neither reads nor changes the current default home app.
            intent.setPackage(packageName);
            
            // Verificar se app pode ser home (indica que é configurado como launcher)
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                Log.d(TAG, "App can be set as default launcher");
            } else {
                Log.w(TAG, "App cannot be set as default launcher - missing launcher category in manifest");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error setting as default launcher", e);
        }
    }
    
    /**
     * Inicia o lock task mode para prender o usuário no app
     * Requer Device Owner
     */
    public void startLockTask() {
        try {
            if (isDeviceOwner()) {
                activity.startLockTask();
                Log.d(TAG, "Lock task mode started");
            } else {
                Log.w(TAG, "Cannot start lock task - app is not device owner");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error starting lock task", e);
        }
    }
    
    /**
     * Para o lock task mode
     */
    public void stopLockTask() {
        try {
            activity.stopLockTask();
            Log.d(TAG, "Lock task mode stopped");
            
        } catch (Exception e) {
            Log.e(TAG, "Error stopping lock task", e);
        }
    }
    
    /**
     * Aplica políticas de device owner se disponível
     */
    public void applyDeviceOwnerPolicies() {
        try {
            if (!isDeviceOwner()) {
                Log.d(TAG, "Device owner não ativo - pulando políticas avançadas");
                return;
            }
            
            DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) {
                Log.w(TAG, "DevicePolicyManager indisponível");
                return;
            }
            
            // This component must be the admin the device owner was set up with, or the policy
            // calls throw SecurityException and land in the catch below.
            ComponentName adminComponent = getAdminComponent();
            
            // Permitir que o app rode em lock task
            dpm.setLockTaskPackages(adminComponent, new String[]{ activity.getPackageName() });
            
            // Desabilitar status bar (overlay do sistema)
            dpm.setStatusBarDisabled(adminComponent, true);
            
            // Desabilitar tela de bloqueio/keyguard
            dpm.setKeyguardDisabled(adminComponent, true);
            
            // Iniciar lock task na activity atual
            startLockTask();
            
            // Reached only after setLockTaskPackages, so startLockTask enters locked mode without
            // asking the user to confirm pinning.
            Log.d(TAG, "Políticas de device owner aplicadas");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao aplicar políticas de device owner", e);
        }
    }
    
    private ComponentName getAdminComponent() {
        return new ComponentName(activity, KioskDeviceAdminReceiver.class);
    }
    
    /**
     * Verifica se o app está rodando em modo kiosk
     */
    public boolean isKioskModeEnabled() {
        return isKioskModeEnabled;
    }
    
    /**
     * Permite chamar hideSystemUI de fora da classe
     */
    public static void hideSystemUiOf(KioskModeManager manager) {
        // Static bridge so code holding a manager can reapply the hidden UI flags. A null manager
        // throws NullPointerException.
        manager.hideSystemUI();
    }
    
    /**
     * Trata o botão voltar
     */
    public void handleBackButton() {
        // Only logs. Whether the key event is consumed depends on the caller.
        Log.d(TAG, "Back button pressed - staying in kiosk mode");
        // Não fazer nada - manter o app aberto
    }
    
    /**
     * Trata o botão home
     */
    public void handleHomeButton() {
        Log.d(TAG, "Home button pressed - staying in kiosk mode");
        // Não fazer nada - manter o app aberto
    }
    
    /**
     * Verifica se o app é device owner
     */
    public boolean isDeviceOwner() {
        try {
            android.app.admin.DevicePolicyManager dpm = 
                (android.app.admin.DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null) {
                return dpm.isDeviceOwnerApp(activity.getPackageName());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking device owner status", e);
        }
        // Any failure counts as "not device owner", so callers skip the device-owner paths instead
        // of failing.
        return false;
    }
}
