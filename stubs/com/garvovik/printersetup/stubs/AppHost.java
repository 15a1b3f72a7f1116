package com.garvovik.printersetup.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.garvovik.printersetup.MainActivity;
import com.garvovik.printersetup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part as Android would. It plugs in the stand-in printer, starts
 * MainActivity, presses the connect button and prints the connection status and the log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void start() {
		StandInPrinter.plugIn(0x09C6, 0x122, 7);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.bt_connect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("连接状态: " + ((TextView) activity.findViewById(R.id.txt_connectStatus)).getText());
		System.out.println("日志: " + ((TextView) activity.findViewById(R.id.txt_log)).getText());
	}
}
