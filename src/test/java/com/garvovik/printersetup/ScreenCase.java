package com.garvovik.printersetup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garvovik.printersetup.stubs.StandInPrinter;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android does, with the stand-in printer, and works its screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenCase {
	static final String PASSWORD = "888888";
	static final String BANNER = "===== Upgrade Tool for Cutter V1.0 =====";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	MainActivity activity;

	/** Plugs in an accepted printer (PID 290, VID 2502), starts the screen and connects. */
	void startConnected() {
		StandInPrinter.plugIn(0x09C6, 0x122, 7);
		start();
		click(R.id.bt_connect);
	}

	void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Presses the button of the layout that has no id, by its label. */
	void click(String label) {
		findButton((ViewGroup) activity.findViewById(R.id.txt_log).getParent(), label).performClick();
		idle();
	}

	private static Button findButton(ViewGroup group, String label) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
				return (Button) child;
			}
		}
		throw new AssertionError("no button " + label);
	}

	void type(int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE) of the dialog on top. */
	void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Idles the main looper until the condition holds, for the app's own threads; 20 s at most. */
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	List<byte[]> sent() {
		return StandInPrinter.received();
	}

	File file(byte[] content) throws IOException {
		File f = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content);
		}
		return f;
	}

	/** Chooses a file in the picker that doSelectFile opens, as the picker answers the activity. */
	void choose(Uri uri) {
		click("选择文件");
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}
}
