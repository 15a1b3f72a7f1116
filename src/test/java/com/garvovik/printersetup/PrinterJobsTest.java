package com.garvovik.printersetup;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.widget.Spinner;

import com.garvovik.printersetup.stubs.StandInPrinter;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;


public class PrinterJobsTest extends ScreenCase {
	/**
	 * These buttons need the printer: all of them are disabled before connecting and all are
	 * enabled once connected.
	 */
	private static final int[] PRINTER_BUTTONS = {R.id.printerinfo, R.id.PrintSelf, R.id.pickclose,
			R.id.pickopen, R.id.ReadLesson, R.id.SetSpeed, R.id.PrintSpecimen, R.id.PStandard,
			R.id.printlabe, R.id.SetDensity, R.id.setPianYiLiang, R.id.setNV, R.id.bt_doConnectUp};

	private void assertPrinterButtons(boolean enabled) {
		for (int id : PRINTER_BUTTONS) {
			// The button's resource name serves as the failure message, so a failing assert names
			// the button.
			assertEquals(activity.getResources().getResourceEntryName(id), enabled,
					activity.findViewById(id).isEnabled());
		}
	}

	@Test
	public void startShowsDisabledPrinterButtons() {
		start();
		assertPrinterButtons(false);
		assertEquals(7, ((Spinner) activity.findViewById(R.id.spinner_pyl)).getSelectedItemPosition());
		assertEquals("在连接后点击获取按钮", text(R.id.ModelVER));
	}

	@Test
	public void connectEnablesThePrinter() {
		startConnected();
		assertEquals("已连接到打印机", text(R.id.txt_connectStatus));
		assertPrinterButtons(true);
	}

	@Test
	public void connectWithoutPrinterEnablesNothing() {
		start();
		click(R.id.bt_connect);
		assertPrinterButtons(false);
		assertEquals("", text(R.id.txt_connectStatus));
		// ReadData answers "W" when there is no connection.
		assertEquals("W", activity.ReadData(100));
	}

	@Test
	public void printerOfAnotherVendorOrWithoutPrinterInterfaceIsRefused() {
		// An unknown vendor id gets no connection.
		StandInPrinter.plugIn(0x1234, 0x122, 7);
		start();
		click(R.id.bt_connect);
		assertPrinterButtons(false);
		assertFalse(activity.mUsbAdmin.GetUsbStatus());

		// The accepted vendor is refused as well when its interface class is 3 instead of the 7
		// that startConnected uses.
		StandInPrinter.plugIn(0x09C6, 0x122, 3);
		start();
		click(R.id.bt_connect);
		assertPrinterButtons(false);
		assertFalse(activity.mUsbAdmin.GetUsbStatus());
	}

	@Test
	public void printerEndpointsAreFoundByDirection() {
		// The OUT endpoint is listed first and still works, so endpoints are picked by direction,
		// not by position.
		StandInPrinter.plugIn(0x09C6, 0x122, 7, StandInPrinter.BULK_OUT, StandInPrinter.BULK_IN);
		start();
		click(R.id.bt_connect);
		assertEquals(1, activity.WriteData(new byte[] {1}));
		StandInPrinter.reply(bytes("OK"));
		assertEquals("OK", activity.ReadData(100));

		// With no IN endpoint, writing still works and a read answers "W".
		StandInPrinter.plugIn(0x09C6, 0x122, 7, StandInPrinter.BULK_OUT);
		start();
		click(R.id.bt_connect);
		assertEquals(1, activity.WriteData(new byte[] {1}));
		assertEquals("W", activity.ReadData(100));
	}

	@Test
	public void readPrinterInfoFillsTheFields() {
		startConnected();
		// Five reads give the model, the version, the speed, the density, and a 4-byte walk value
		// of 20, which is shown as 20 / 8 = 2.5.
		StandInPrinter.reply(bytes("LP80 "), bytes("V2.1"), new byte[] {5}, new byte[] {3},
				new byte[] {0, 0, 0, 20});
		click(R.id.printerinfo);
		assertEquals("LP80 V2.1", text(R.id.ModelVER));
		assertEquals("5", text(R.id.SpeedNum));
		assertEquals("3", text(R.id.DensityNum));
		assertEquals("2.5", text(R.id.WalkNum));

		// Without a fifth answer, the walk field keeps its earlier 2.5.
		StandInPrinter.reply(bytes("LP80 "), bytes("V2.1"), new byte[] {5}, new byte[] {3});
		click(R.id.printerinfo);
		assertEquals("2.5", text(R.id.WalkNum));
	}

	@Test
	public void setDensityAndSpeedLogValueAndAnswer() {
		startConnected();
		type(R.id.DensityNum, "3");
		StandInPrinter.reply(bytes("OK"));
		click(R.id.SetDensity);
		assertEquals("正在进行浓度设置......3\nOK\n", text(R.id.txt_log));
		// The second log mirrors the first.
		assertEquals(text(R.id.txt_log), text(R.id.txt_log2));

		type(R.id.SpeedNum, "9");
		StandInPrinter.reply(bytes("OK"));
		click(R.id.SetSpeed);
		assertEquals("正在进行速度设置......9\nOK\n", text(R.id.txt_log));

		type(R.id.SpeedNum, "16");
		click(R.id.SetSpeed);
		// 16 is outside the range 0 to 15, so the log starts with the refusal followed by the
		// value.
		assertTrue(text(R.id.txt_log).startsWith("设置值只能在0-15之间，请重试！16\n"));
	}

	@Test
	public void setOffsetSendsEightTimesTheOffsetBehindThePassword() {
		startConnected();
		type(R.id.kouLing2, "1");
		click(R.id.setPianYiLiang);
		assertEquals("口令不对,请重新输入后重试！\n", text(R.id.txt_log));
		// A wrong password logs a refusal and sends nothing.
		assertEquals(0, sent().size());

		type(R.id.kouLing2, PASSWORD);
		((Spinner) activity.findViewById(R.id.spinner_pyl)).setSelection(12);
		idle();
		StandInPrinter.reply(bytes("OK"));
		click(R.id.setPianYiLiang);
		// Spinner position 12 shows as 6.0, and the command's last byte is 48, eight times that,
		// after 1F 30 8B and three zero bytes.
		assertArrayEquals(new byte[] {0x1F, 0x30, (byte) 0x8B, 0, 0, 0, 48}, sent().get(0));
		assertEquals("正在进行偏移量设置6.0\n", text(R.id.txt_log));

		// A second press with no answer queued sends again and leaves the same log.
		click(R.id.setPianYiLiang);
		assertEquals(2, sent().size());
		assertEquals("正在进行偏移量设置6.0\n", text(R.id.txt_log));
	}

	@Test
	public void printSelfTestAfterItsDialogAndPrintLabel() {
		startConnected();
		click(R.id.PrintSelf);
		assertEquals("打印自检时，请不要收纸，再点击[确定]", dialogMessage());
		// Nothing is sent until the dialog's positive button is pressed.
		assertEquals(0, sent().size());
		StandInPrinter.reply(bytes("OK"));
		press(BUTTON_POSITIVE);
		assertEquals(1, sent().size());
		assertEquals("打印机正在进行自检打印......OK\n", text(R.id.txt_log));

		StandInPrinter.reply(bytes("OK"));
		click(R.id.printlabe);
		assertEquals(2, sent().size());
		// Printing a label sends one transfer and clears the log.
		assertEquals("", text(R.id.txt_log));
	}

	@Test
	public void paperCalibrationAndLabelLearning() {
		startConnected();
		type(R.id.kouLing2, PASSWORD);
		click(R.id.PStandard);
		assertEquals("校准之前，必须保证打印机内无纸，才能点击[确定]", dialogMessage());
		StandInPrinter.reply(bytes("OK"));
		press(BUTTON_POSITIVE);
		// Each confirmed calibration sends two transfers.
		assertEquals(2, sent().size());
		assertEquals("....", text(R.id.txt_log));
		click(R.id.PStandard);
		press(BUTTON_POSITIVE);
		assertEquals(4, sent().size());
		assertEquals("....", text(R.id.txt_log));

		click(R.id.ReadLesson);
		assertEquals("标签学习时打印机内必须有纸，学习完成后会走到新标签打印首行位置。", dialogMessage());
		// Label learning sends its transfer as the dialog opens, before any button is pressed.
		assertEquals(5, sent().size());
		assertEquals("标签学习结束", text(R.id.txt_log));

		click("自学习");
		assertEquals(6, sent().size());
	}

	private static byte[] reading(int value) {
		// A 4-byte sensor answer holds the value in its last two bytes, high byte first: 1000
		// gives 00 00 03 E8.
		return new byte[] {0, 0, (byte) (value >> 8), (byte) value};
	}

	/** Runs the pickup sensor learning with the answers with and without paper; empty is none. */
	private String learnPickupSensor(byte[] withPaper, byte[] withoutPaper) {
		startConnected();
		type(R.id.kouLing2, PASSWORD);
		click(R.id.PrintSpecimen);
		assertEquals("打印机内必须有纸，确定后继续", dialogMessage());
		press(BUTTON_POSITIVE);
		// The first confirmation sends 1D 0C, and each of the next two reads one queued answer,
		// making three transfers in all.
		assertArrayEquals(new byte[] {0x1D, 0x0C}, sent().get(0));
		StandInPrinter.reply(withPaper);
		press(BUTTON_POSITIVE);
		StandInPrinter.reply(withoutPaper);
		press(BUTTON_POSITIVE);
		assertEquals(3, sent().size());
		return dialogMessage();
	}

	@Test
	public void pickupSensorLearningNeedsReadingsApartByMoreThan400() {
		// 1000 - 599 = 401 passes, 1000 - 600 = 400 fails, and a missing answer on either side
		// fails.
		assertEquals("恭喜！学习成功！", learnPickupSensor(reading(1000), reading(599)));
		assertEquals("学习失败，请严格按提示操作取纸传感器学习！", learnPickupSensor(reading(1000), reading(600)));
		assertEquals("学习失败，请严格按提示操作取纸传感器学习！", learnPickupSensor(reading(1000), new byte[0]));
		assertEquals("学习失败，请严格按提示操作取纸传感器学习！", learnPickupSensor(new byte[0], reading(599)));
	}

	@Test
	public void sensorsModesAutoFunctionsAndDefaults() {
		startConnected();
		type(R.id.kouLing2, PASSWORD);
		click(R.id.pickopen);
		assertEquals("打开取纸传感器成功！", dialogMessage());
		click(R.id.pickclose);
		click("标签模式");
		click("自适应模式");
		assertEquals("自适应模式！", dialogMessage());
		assertEquals("自适应模式设置！", text(R.id.txt_log));
		String[][] shown = {{"关闭自动功能", "关闭WIN下自动功能成功！"}, {"打开拾取检测", "打开拾取检测功能"},
				{"关闭拾取检测", "关闭拾取检测功能"}, {"打开自动回退", "打开自动回退功能"},
				{"关闭自动回退", "关闭自动回退功能"}};
		for (String[] button : shown) {
			click(button[0]);
			assertEquals(button[1], text(R.id.txt_log));
		}
		// Nine transfers for the nine presses above.
		assertEquals(9, sent().size());

		StandInPrinter.reply(bytes("OK"));
		click(R.id.setNV);
		// setNV adds two transfers and logs the answer.
		assertEquals(11, sent().size());
		assertEquals("OK\n", text(R.id.txt_log));

		type(R.id.kouLing2, "");
		click(R.id.pickopen);
		assertEquals("OK\n口令不对,请重新输入后重试！\n", text(R.id.txt_log));
		// An empty password is refused: the log gets the refusal and the count stays at 11.
		assertEquals(11, sent().size());
	}

	@Test
	public void closeAppEndsTheProcess() {
		start();
		click(R.id.bt_closeapp);
		// Closing the app kills its own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void printerIoCalls() throws Exception {
		startConnected();
		// WriteData returns 1 on success, not the byte count.
		assertEquals(1, activity.WriteData(new byte[] {1, 2}));
		assertArrayEquals(new byte[] {1, 2}, sent().get(0));

		StandInPrinter.reply(bytes("OK"));
		assertEquals("OK", activity.ReadData(100));

		StandInPrinter.reply(new byte[] {0x12});
		assertEquals(0x12, activity.GetRealTimeStatus((byte) 1));
		// GetRealTimeStatus sends 10 04 followed by its argument, and returns the answer byte.
		assertArrayEquals(new byte[] {0x10, 0x04, 1}, sent().get(1));

		byte[] prn = bytes("SIZE 40 mm\r\nPRINT 1\r\n");
		assertTrue(activity.PrintBinaryFile(file(prn).getPath()));
		// PrintBinaryFile sends the whole file as one transfer; a missing file returns false.
		assertArrayEquals(prn, sent().get(2));
		assertFalse(activity.PrintBinaryFile(folder.getRoot() + "/missing.prn"));

		activity.mUsbAdmin.Closeusb();
		// After Closeusb, WriteData returns 0.
		assertEquals(0, activity.WriteData(new byte[] {1}));
	}
}
