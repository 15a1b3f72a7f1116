package com.garvovik.printersetup.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the system's USB permission dialog: Robolectric's UsbManager does nothing on
 * requestPermission, so this answers as the system does once the user accepts, granting the device
 * and sending the PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
 */
@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {
	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		grantPermission(device);
		Intent intent = new Intent();
		intent.putExtra(UsbManager.EXTRA_DEVICE, device);
		intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, intent);
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}
}
