package com.garvovik.printersetup;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.garvovik.printersetup.stubs.StandInPrinter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UpgradeTest extends ScreenCase {
	private static final String UPGRADE_MODE = "已启动升级模式！选择升级文件后，再点击升级！！！";

	/** Header (product, hardware, software 3, tool 1, info CRC, data CRC), 32 info bytes, data. */
	static byte[] upgradeFile(int product, int hardware, int packets, boolean goodCrc) {
		// The file holds 64 header and info bytes, then 256 data bytes per packet; everything from
		// byte 32 on gets the pattern i * 7, cut to a byte.
		byte[] file = new byte[64 + packets * 256];
		for (int i = 32; i < file.length; i++) {
			file[i] = (byte) (i * 7);
		}
		// The CRCs are taken before the header goes in, and the header covers only bytes 0 to 8,
		// outside both ranges. Both CRCs are stored high byte first, at bytes 4-5 and 6-7, and a
		// bad file flips the data CRC's low bit.
		int info = CRC16.calcCrc16(Arrays.copyOfRange(file, 32, 64));
		int data = CRC16.calcCrc16(Arrays.copyOfRange(file, 64, file.length)) ^ (goodCrc ? 0 : 1);
		byte[] header = {(byte) product, (byte) hardware, 3, 1, (byte) (info >> 8), (byte) info,
				(byte) (data >> 8), (byte) data, 2};
		System.arraycopy(header, 0, file, 0, header.length);
		return file;
	}

	/** A font file block: 1C 7F, 3-byte address, 3-byte size, data. */
	static byte[] fontBlock(int address, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1C);
		out.write(0x7F);
		// Address and size are written as three bytes each, high first;
		// ByteArrayOutputStream.write keeps only the low 8 bits, so 0x1000 gives 00 10 00.
		for (int value : new int[] {address, data.length}) {
			out.write(value >> 16);
			out.write(value >> 8);
			out.write(value);
		}
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	private String lastLogLine() {
		// split drops trailing empty strings, so a log that ends in a newline still yields its
		// last text line.
		String[] lines = text(R.id.txt_log).split("\n");
		return lines[lines.length - 1];
	}

	private void enterUpgradeMode() throws InterruptedException {
		startConnected();
		type(R.id.kouLing2, PASSWORD);
		// The banner must be queued before the click, because the activity reads it while entering
		// upgrade mode.
		StandInPrinter.reply(bytes(BANNER));
		click(R.id.bt_doConnectUp);
		press(BUTTON_POSITIVE);
		// The test idles until the upgrade-mode message appears.
		waitFor(() -> text(R.id.txt_log).contains(UPGRADE_MODE));
	}

	@Test
	public void upgradeModeStartsOnThePrintersBanner() throws Exception {
		enterUpgradeMode();
		assertArrayEquals(new byte[] {0x55}, sent().get(0));
		assertTrue(activity.findViewById(R.id.bt_upgrade).isEnabled());
	}

	@Test
	public void upgradeModeClosesTheConnectionWhenThePrinterNeverAnswers() throws Exception {
		startConnected();
		type(R.id.kouLing2, PASSWORD);
		click(R.id.bt_doConnectUp);
		press(BUTTON_POSITIVE);
		waitFor(() -> !activity.mUsbAdmin.GetUsbStatus());
		// Without the banner, 30 transfers go out before the connection closes, and the upgrade
		// button stays disabled.
		assertEquals(30, sent().size());
		assertFalse(activity.findViewById(R.id.bt_upgrade).isEnabled());
	}

	@Test
	public void chosenUpgradeAndFontFilesAreChecked() throws Exception {
		start();
		choose(Uri.fromFile(file(upgradeFile(1, 10, 2, true))));
		// The log reports product 1, hardware 10, software 3 and tool 1, taken from header bytes 0
		// to 3.
		assertEquals("升级文件检查通过，产品序列：1 ，硬件版本：10 ，软件版本：3 ，升级工具版本：1", lastLogLine());
		choose(Uri.fromFile(file(upgradeFile(1, 10, 2, false))));
		assertEquals("升级文件检查失败，文件校验错误！", lastLogLine());
		choose(Uri.fromFile(file(Arrays.copyOf(upgradeFile(1, 10, 2, true), 40))));
		assertEquals("升级文件检查失败，文件校验错误！", lastLogLine());

		byte[] block = fontBlock(0, new byte[300]);
		// Two identical 308-byte blocks, one after the other.
		byte[] font = Arrays.copyOf(block, block.length * 2);
		System.arraycopy(block, 0, font, block.length, block.length);
		choose(Uri.fromFile(file(font)));
		assertEquals("升级文件检查通过！", lastLogLine());
		// Changing the second block's 7F marker to 7E fails the check.
		font[block.length + 1] = 0x7E;
		choose(Uri.fromFile(file(font)));
		assertEquals("升级文件检查失败，文件校验错误！", lastLogLine());
	}

	/** Serves a file that can't be opened as a stream, only by its path in the _data column. */
	public static class PathProvider extends ContentProvider {
		/**
		 * This value is returned in the _data column of every query.
		 */
		String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void upgradeFileByPathChecksCrcAndThePrintersHardware() throws Exception {
		// Registers the provider under the authority files, which the Uri below names.
		PathProvider files = Robolectric.setupContentProvider(PathProvider.class, "files");
		Uri uri = Uri.parse("content://files/upgrade.bin");
		startConnected();
		files.path = file(upgradeFile(1, 10, 2, true)).getPath();
		choose(uri);
		assertEquals(files.path, text(R.id.txt_selectStatus));
		assertTrue(lastLogLine().startsWith("升级文件检查通过"));
		// With the 0x122 printer connected, hardware 9 fails where 10 passed.
		files.path = file(upgradeFile(1, 9, 2, true)).getPath();
		choose(uri);
		assertEquals("升级文件检查失败，文件校验错误！", lastLogLine());
		files.path = file(upgradeFile(1, 10, 2, false)).getPath();
		choose(uri);
		assertEquals("升级文件检查失败，文件校验错误！", lastLogLine());
		files.path = file(Arrays.copyOf(upgradeFile(1, 10, 2, true), 40)).getPath();
		choose(uri);
		assertEquals("升级文件检查失败，文件校验错误！", lastLogLine());

		// With this other printer the hardware check changes: version 10 fails and version 11
		// passes.
		StandInPrinter.plugIn(0x19F5, 0x55AA, 7);
		start();
		click(R.id.bt_connect);
		assertEquals("升级文件检查失败，文件校验错误！",
				new UpgradeFile(file(upgradeFile(1, 10, 2, true)).getPath(), activity).CheckFile());
		assertTrue(new UpgradeFile(file(upgradeFile(1, 11, 2, true)).getPath(), activity).CheckFile()
				.startsWith("升级文件检查通过"));
	}

	private static byte[] packet(int command, int index, byte[] data) {
		// A packet is the command, a 2-byte index high first, one length byte, the data, then the
		// XOR of all earlier bytes; 256 data bytes give a length byte of 0.
		byte[] packet = new byte[data.length + 5];
		packet[0] = (byte) command;
		packet[1] = (byte) (index >> 8);
		packet[2] = (byte) index;
		packet[3] = (byte) data.length;
		System.arraycopy(data, 0, packet, 4, data.length);
		for (int i = 0; i < packet.length - 1; i++) {
			packet[packet.length - 1] ^= packet[i];
		}
		return packet;
	}

	@Test
	public void upgradeSendsHeaderInfoAndEveryDataPacket() throws Exception {
		byte[] fw = upgradeFile(1, 10, 2, true);
		enterUpgradeMode();
		choose(Uri.fromFile(file(fw)));
		int before = sent().size();
		// The answers come in this order: the banner, then product 1, hardware 10, software 3 and
		// tool 1, each between a leading byte and E0. After those comes one acknowledgement per
		// command, with 0x83 acknowledged twice for the two data packets.
		StandInPrinter.reply(bytes(BANNER), new byte[] {(byte) 0xEE, 1, (byte) 0xE0},
				new byte[] {(byte) 0xED, 10, (byte) 0xE0}, new byte[] {(byte) 0xEC, 3, (byte) 0xE0},
				new byte[] {(byte) 0xEB, 1, (byte) 0xE0}, ack(0x80), ack(0x81), ack(0x82), ack(0x83),
				ack(0x83), ack(0x84));
		click(R.id.bt_upgrade);
		// A file chosen while it upgrades changes nothing of the upgrade.
		choose(Uri.fromFile(file(fontBlock(0, new byte[300]))));
		waitFor(() -> activity.isUpgraded && text(R.id.txt_log).startsWith("升级完成！"));

		List<byte[]> sent = sent();
		// First come 0x55 and 0x11 to 0x14, then 0x80. After that come the header packet and the
		// info packet, both with index 1, and each 256-byte data packet from index 0, every packet
		// after its command byte, and finally 0x84.
		byte[][] expected = {{0x55}, {0x11}, {0x12}, {0x13}, {0x14}, {(byte) 0x80}, {(byte) 0x81},
				packet(0x81, 1, Arrays.copyOfRange(fw, 0, 32)), {(byte) 0x82},
				packet(0x82, 1, Arrays.copyOfRange(fw, 32, 64)), {(byte) 0x83},
				packet(0x83, 0, Arrays.copyOfRange(fw, 64, 320)), {(byte) 0x83},
				packet(0x83, 1, Arrays.copyOfRange(fw, 320, 576)), {(byte) 0x84}};
		assertEquals(before + expected.length, sent.size());
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals("transfer " + i, expected[i], sent.get(before + i));
		}
	}

	/** The printer's acknowledgement of a command: its complement, then 0xE0. */
	private static byte[] ack(int command) {
		// 0x80 gives 0x7F, and 0x83 gives 0x7C.
		return new byte[] {(byte) ~command, (byte) 0xE0};
	}

	/** Enters upgrade mode, chooses a good file and upgrades, the printer answering as given. */
	private void upgradeWithAnswers(int product, byte[]... answers) throws InterruptedException, IOException {
		enterUpgradeMode();
		choose(Uri.fromFile(file(upgradeFile(1, 10, 2, true))));
		// The banner and the four info answers come first, then the given answers for the transfer
		// steps.
		StandInPrinter.reply(bytes(BANNER), new byte[] {(byte) 0xEE, (byte) product, (byte) 0xE0},
				new byte[] {(byte) 0xED, 10, (byte) 0xE0}, new byte[] {(byte) 0xEC, 3, (byte) 0xE0},
				new byte[] {(byte) 0xEB, 1, (byte) 0xE0});
		StandInPrinter.reply(answers);
		click(R.id.bt_upgrade);
	}

	@Test
	public void upgradeStopsAtAnotherProductOrASilentStep() throws Exception {
		upgradeWithAnswers(2);
		// The printer reports product 2 against product 1 in the file.
		waitFor(() -> text(R.id.txt_log).endsWith("升级检查失败，产品序列不匹配\n"));

		enterUpgradeMode();
		choose(Uri.fromFile(file(upgradeFile(1, 10, 2, true))));
		StandInPrinter.reply(bytes(BANNER));
		click(R.id.bt_upgrade);
		// Only the banner is queued, so the unanswered info query stops the upgrade.
		waitFor(() -> text(R.id.txt_log).endsWith("获取产品信息错误！\n"));
		assertFalse(activity.isUpgraded);
	}

	@Test
	public void upgradeStopsWhenThePrinterRefusesOrMissesAStep() throws Exception {
		upgradeWithAnswers(1, new byte[] {0x7F, (byte) 0xE1});
		// When the refusal byte E1 comes in place of the acknowledgement, the log shows it
		// sign-extended, and 0x80 is the last transfer.
		waitFor(() -> text(R.id.txt_log).endsWith("升级失败！---0Xffffffe1\n"));
		assertArrayEquals(new byte[] {(byte) 0x80}, sent().get(sent().size() - 1));

		upgradeWithAnswers(1);
		// With no answer at all, the upgrade stops after 0x80 and the log shows 0X57.
		waitFor(() -> text(R.id.txt_log).endsWith("升级失败！---0X57\n"));
		assertArrayEquals(new byte[] {(byte) 0x80}, sent().get(sent().size() - 1));

		upgradeWithAnswers(1, ack(0x80), ack(0x81), ack(0x82), new byte[] {0x7C, (byte) 0xE1});
		waitFor(() -> text(R.id.txt_log).contains("升级失败！---0Xffffffe1\n"));
		// The refusal comes at the first 0x83 command, so the last transfer starts with 0x83.
		assertEquals((byte) 0x83, sent().get(sent().size() - 1)[0]);
		assertFalse(activity.isUpgraded);
	}

	@Test
	public void upgradeNeedsAnUpgradeFile() throws Exception {
		enterUpgradeMode();
		choose(Uri.fromFile(file(upgradeFile(1, 10, 2, true))));
		choose(Uri.fromFile(file(fontBlock(0, new byte[300]))));
		click(R.id.bt_upgrade);
		// The font file chosen last replaces the upgrade file, and the only result is an empty
		// toast.
		assertEquals("", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneStepUpgradeEntersUpgradeModeAndOpensThePicker() throws Exception {
		startConnected();
		type(R.id.kouLing2, PASSWORD);
		StandInPrinter.reply(bytes(BANNER), bytes(BANNER));
		click("一键升级");
		// Both of its upgrade mode threads answer, so that neither is left asking.
		waitFor(() -> text(R.id.txt_log).split(UPGRADE_MODE).length == 3);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
	}
}
