package br.com.tellenex.player;

import android.app.admin.DeviceAdminReceiver;

// Admin de dispositivo do modo kiosk: o componente que KioskModeManager usa nas políticas de device owner.
public class KioskDeviceAdminReceiver extends DeviceAdminReceiver {
}
