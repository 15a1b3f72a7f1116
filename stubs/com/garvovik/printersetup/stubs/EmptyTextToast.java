package com.garvovik.printersetup.stubs;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the device's Toast: Robolectric's shadow throws on null text, where a device shows
 * an empty toast, so null becomes "".
 */
@Implements(Toast.class)
public class EmptyTextToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		return ShadowToast.makeText(context, text == null ? "" : text, duration);
	}
}
