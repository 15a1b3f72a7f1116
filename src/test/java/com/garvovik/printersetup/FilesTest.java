/*
 * Checks three things against fixed numbers: the position that CountingInputStream keeps across
 * mark, reset and skip, the CRC-16 of the standard check string, and how FontFile cuts a file of
 * font blocks into 4112-byte packets. Each packet carries its index, the data, and the block
 * address and length.
 */
package com.garvovik.printersetup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FilesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void countingStreamKeepsItsPositionAcrossMarkResetAndSkip() throws Exception {
		CountingInputStream in = new CountingInputStream(new BufferedInputStream(new ByteArrayInputStream(new byte[100])));
		in.read();
		in.mark(in.available());
		in.read(new byte[10], 0, 10);
		in.skip(20);
		// One byte is read before the mark, then 10 are read and 20 skipped after it: 1 + 10 + 20
		// = 31.
		assertEquals(31, in.getCount());
		in.reset();
		// Reset goes back to the count that mark saved, 1.
		assertEquals(1, in.getCount());
		// The skip stops at the 99 bytes left of the 100, so the count reaches the whole size and
		// the next read gives -1.
		in.skip(200);
		assertEquals(-1, in.read());
		assertEquals(100, in.getCount());
		assertEquals(100, in.available());
	}

	@Test
	public void crc16IsModbus() {
		assertEquals(0x4B37, CRC16.calcCrc16("123456789".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	public void fontFilePacketsCarryIndexDataAddressAndLength() throws Exception {
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i % 251);
		}
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// One block at address 0x1000 with 5000 data bytes; with its 8-byte head the file
			// holds 5008 bytes.
			out.write(UpgradeTest.fontBlock(0x1000, data));
		}
		FontFile font = new FontFile(file.getPath());
		assertEquals("升级文件检查通过！", font.CheckFile());

		byte[] first = font.ReadNextData();
		assertEquals(4112, first.length);
		assertArrayEquals(new byte[] {0, 1}, Arrays.copyOfRange(first, 1, 3));
		// Bytes 4 to 4099 hold the first 4096 data bytes, and bytes 4100 to 4105 hold the 3-byte
		// address 0x001000 and the 3-byte length 4096.
		assertArrayEquals(Arrays.copyOf(data, 4096), Arrays.copyOfRange(first, 4, 4100));
		assertArrayEquals(new byte[] {0, 0, 0x10, 0, 0x10, 0}, Arrays.copyOfRange(first, 4100, 4106));
		// Progress counts against the 5008 file bytes: 409600 / 5008 = 81 in integer division.
		assertEquals(4096 * 100 / 5008, font.GetProgress());

		byte[] second = font.ReadNextData();
		assertArrayEquals(new byte[] {0, 2}, Arrays.copyOfRange(second, 1, 3));
		assertArrayEquals(Arrays.copyOfRange(data, 4096, 5000), Arrays.copyOfRange(second, 4, 908));
		// The remaining 904 = 0x388 bytes go out with the address 0x1000 + 4096 = 0x2000.
		assertArrayEquals(new byte[] {0, 0, 0x20, 0, 0x03, (byte) 0x88}, Arrays.copyOfRange(second, 4100, 4106));
		assertNull(font.ReadNextData());
		assertEquals(100, font.GetProgress());
		// GetSize gives the data length, 5000, not the file's 5008 bytes.
		assertEquals("5000", font.GetSize());
	}

	@Test
	public void fontFilePacketOfASmallBlockEndsWithTheBlock() throws Exception {
		byte[] data = new byte[300];
		Arrays.fill(data, (byte) 7);
		byte[] first = UpgradeTest.fontBlock(0x10, data);
		byte[] second = UpgradeTest.fontBlock(0x2000, data);
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(first);
			out.write(second);
		}
		FontFile font = new FontFile(file.getPath());
		byte[] packet = font.ReadNextData();
		// Bytes 320 to 4099, after the 300-byte block, stay zero: the second block is not packed
		// into the same packet.
		assertArrayEquals(new byte[4112 - 320 - 12], Arrays.copyOfRange(packet, 320, 4100));
		assertArrayEquals(new byte[] {0, 0, 0, 0x10, 0x01, 0x2C}, Arrays.copyOfRange(packet, 4100, 4106));
		packet = font.ReadNextData();
		assertArrayEquals(data, Arrays.copyOfRange(packet, 4, 304));
		assertArrayEquals(new byte[] {0, 0, 0x20, 0, 0x01, 0x2C}, Arrays.copyOfRange(packet, 4100, 4106));
		assertNull(font.ReadNextData());
	}

	@Test
	public void fontFileThatCannotBeOpenedFailsTheCheck() {
		// A file that can't be opened gives the check-failure message.
		assertEquals("升级文件检查失败，文件校验错误！", new FontFile(folder.getRoot() + "/missing.bin").CheckFile());
	}
}
