package com.garvovik.printersetup;

//设备信息
public class DeviceInfo {
		/**
		 * Each field holds byte 1 of the matching three-byte device reply.
		 */
		public byte ProductVersion;//产品
		public byte HardVersion;//硬件
		public byte SoftVersion;//软件
		public byte ToolVersion;//升级工具
}
