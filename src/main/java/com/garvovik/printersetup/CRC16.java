/*
 * Folds each byte into the register, then shifts it eight times, applying the polynomial whenever
 * a set bit drops out.
 */
package com.garvovik.printersetup;

//CRC-16/MODBUS：初值0xFFFF，反向多项式0xA001
public class CRC16 {
	public static int calcCrc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF);
			for (int i = 0; i < 8; i++) {
				if ((crc & 1) != 0) {
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc >>= 1;
				}
			}
		}
		return crc;
	}
}
