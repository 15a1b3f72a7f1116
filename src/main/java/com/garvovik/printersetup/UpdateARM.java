/*
 * Upgrades device firmware over USB on its own thread, logging through MainActivity, with all USB
 * traffic going through _frmLog.mUsbAdmin. The steps run in a fixed order and the first failure
 * ends the run. They read four version bytes, match them against the UpgradeFile, erase (0x80),
 * write header (0x81), info (0x82) and data (0x83) packets, then verify (0x84). Erase, each write
 * and verify wait for a two-byte reply: the command's complement, then 0xE0.
 */
package com.garvovik.printersetup;

//app层升级控制
public class UpdateARM extends Thread {
	private MainActivity _frmLog;
	/**
	 * Supplies the expected versions and the header, info and data blocks that DownloadFile sends.
	 */
	private UpgradeFile _fileUpgrade;
	private DeviceInfo _deviceInfo;
	
	public UpdateARM(MainActivity _frm,UpgradeFile fileUpgrade)
	{
		_frmLog = _frm;
		_fileUpgrade = fileUpgrade;	
	}
	
	/**
	 * USB is closed only when all five steps succeed.
	 */
	private void UpgradeARM()
	{
		if (GetUpgradeInfo() == false)
		{
			return;
		}
		
		if (UpgradeCheck() == false)
		{
			return;
		}
		
		if (EraseFlash() == false)
		{
			return;
		}
		
		if (DownloadFile() == false)
		{
			return;
		}
		
		if (CheckFlash() == false)
		{
			return;
		}
		
		_frmLog.AddLog("升级完成！\r\n");
		_frmLog.mUsbAdmin.Closeusb();
	}
	
	private boolean GetUpgradeInfo()
	{
		// Filled here and read by UpgradeCheck, so this step must come first.
		_deviceInfo = new DeviceInfo();
				
		if (_frmLog.mUsbAdmin.GetUsbStatus()==false)
			{
				return false;
			}
	
		try {
			sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		//产品信息		
		byte[] byteTemp = new byte[1];
		// Each query sends one byte and expects three back: the command's complement (0x11 gives
		// 0xEE), the version, then 0xE0. This first read passes 10000 to readCommand, and the
		// later ones pass 1000.
		byteTemp[0] = 0x11;		
		_frmLog.mUsbAdmin.sendCommand(byteTemp, 1000);

		byte[] caReadBack = _frmLog.mUsbAdmin.readCommand(10000);
		if (caReadBack.length==3 && caReadBack[0] == (byte) 0xEE
				&& caReadBack[2] == (byte) 0xE0) {
			_deviceInfo.ProductVersion = caReadBack[1];
		} else {
			_frmLog.AddLogLine("获取产品信息错误！");
			return false;
		}

		// 硬件信息
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		byteTemp[0] = 0x12;
		_frmLog.mUsbAdmin.sendCommand(byteTemp, 1000);
		caReadBack = _frmLog.mUsbAdmin.readCommand(1000);
		// Hardware replies start with 0xED, software with 0xEC and tool with 0xEB, each the
		// complement of its command.
		if (caReadBack.length==3 && caReadBack[0] == (byte) 0xED
				&& caReadBack[2] == (byte) 0xE0) {
			_deviceInfo.HardVersion = caReadBack[1];
		} else {
			_frmLog.AddLogLine("获取硬件信息错误！");
			return false;
		}

		// 软件信息
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		byteTemp[0] = 0x13;
		_frmLog.mUsbAdmin.sendCommand(byteTemp, 1000);
		caReadBack = _frmLog.mUsbAdmin.readCommand(1000);
		if (caReadBack.length==3 && caReadBack[0] == (byte) 0xEC
				&& caReadBack[2] == (byte) 0xE0) {
			_deviceInfo.SoftVersion = caReadBack[1];
		} else {
			_frmLog.AddLogLine("获取软件信息错误！");
			return false;
		}

		// 升级工具信息
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		byteTemp[0] = 0x14;
		_frmLog.mUsbAdmin.sendCommand(byteTemp, 1000);
		caReadBack = _frmLog.mUsbAdmin.readCommand(1000);
		if (caReadBack.length==3 && caReadBack[0] == (byte) 0xEB
				&& caReadBack[2] == (byte) 0xE0) {
			_deviceInfo.ToolVersion = caReadBack[1];
		} else {
			_frmLog.AddLogLine("获取升级工具信息错误！");
			return false;
		}

		return true;
	}
	
	private boolean UpgradeCheck()
	{
		_frmLog.AddLog("开始升级检查");
		
		if (_fileUpgrade.ProductVersion != _deviceInfo.ProductVersion)
		{
			_frmLog.AddLogLine("升级检查失败，产品序列不匹配");
			return false;
		}
		if (_fileUpgrade.HardVersion != _deviceInfo.HardVersion)
		{
			_frmLog.AddLogLine("升级检查失败，硬件不匹配");
			return false;
		}
		// The file's tool version may equal or exceed the device's. Bytes compare as signed, so
		// 0x80 and above rank below 0x7F.
		if (_fileUpgrade.ToolVersion < _deviceInfo.ToolVersion)
		{
			_frmLog.AddLogLine("升级检查失败，升级工具版本偏低");
			return false;
		}
		_frmLog.AddLogLine("升级检查通过");
		return true;
	}
	
	private boolean EraseFlash() {
		_frmLog.AddLogLine("开始擦除...");
		if (_frmLog.mUsbAdmin.GetUsbStatus()==false)
			return false;

		// 擦除
		byte[] byteTemp = new byte[1];
		try {
			sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}//阻塞 ms
		// Erase sends only this command byte, then WaitForClient checks the reply.
		byteTemp[0] = (byte) 0x80;
		_frmLog.mUsbAdmin.sendCommand(byteTemp, 1000);

		if (WaitForClient(0x80, 5, "擦除") == false)
			return false;

		return true;
	}
		
	private boolean DownloadFile() {
		byte[] byteTemp;
		// 写 Header区
		try {
			_frmLog.AddLogLine("写入程序...");

			byte[] caHeader = _fileUpgrade.ReadHeader();
			byteTemp =  GenPacket((byte) 0x81, 1, caHeader);

			if (_frmLog.mUsbAdmin.GetUsbStatus()==false)
				return false;
			
			try {
				sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Each write announces itself with the bare command byte, then sends the full packet.
			_frmLog.mUsbAdmin.sendCommand(new byte[] {(byte) 0x81}, 100);
			
			sleep(200);//阻塞 ms
			_frmLog.mUsbAdmin.sendCommand(byteTemp, 1000);
			if (WaitForClient(0x81, 10, "写Header数据")==false) {
				return false;
			}

			byte[] caInfo = _fileUpgrade.ReadInfo();
			byteTemp =  GenPacket((byte) 0x82, 1, caInfo);
			
			// 写 Info区
			sleep(200);//阻塞 ms			
			_frmLog.mUsbAdmin.sendCommand(new byte[] {(byte) 0x82}, 100);
			
			sleep(200);//阻塞 ms
			_frmLog.mUsbAdmin.sendCommand(byteTemp, 1000);
			if (WaitForClient(0x82, 10, "写Info数据")==false) {
				return false;
			}

			// 写 DATA区
			for (int iIndex = 0; ; iIndex++) {			
				byte[] caData = _fileUpgrade.ReadData(iIndex);
				if ((caData == null) || (caData.length > UpgradeFile.c_iSize) )
					break;
				byteTemp =  GenPacket((byte) 0x83, iIndex, caData);				
				
				sleep(20);//阻塞 ms
				_frmLog.mUsbAdmin.sendCommand(new byte[] {(byte) 0x83}, 100);
				
				sleep(20);//阻塞 ms
				_frmLog.mUsbAdmin.sendCommand(byteTemp, 1000);

				if (WaitForPrg((byte) 0x83) == false)
					return false;
				 
			}
			return true;

		} catch (Exception e) {
			return false;
		}
	}
	
	private boolean CheckFlash() {
		_frmLog.AddLogLine("检验程序...");

		if (_frmLog.mUsbAdmin.GetUsbStatus()==false)
			return false;
		
		byte[] byteTemp = new byte[1];
		try {
			sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}//阻塞 ms
		byteTemp[0] = (byte) 0x84;
	
		_frmLog.mUsbAdmin.sendCommand(byteTemp, 100);

		if (WaitForClient(0x84, 10, "校验程序") == false)
			return false;

		return true;
	}
	
	/**
	 * Layout: command, 2-byte big-endian index, the length's low byte, data, then an XOR of every
	 * earlier byte. Example: 0x81, index 1 and data {0x05} give 81 00 01 01 05 and a checksum of
	 * 0x84.
	 */
	private byte[] GenPacket(byte cCmd, int iIndex, byte[] caData) {
		
		byte[] caPacket = new byte[1 + 3 + caData.length+ 1];
		caPacket[0] = cCmd;
		caPacket[1] = (byte) ((iIndex >> 8) & 0xFF);
		caPacket[2] = (byte) ((iIndex >> 0) & 0xFF);
		caPacket[3] = (byte) (caData.length & 0xFF);

		for (int i = 0; i < caData.length; i++) {

			caPacket[i + 4] = caData[i];
		}

		byte cCheckCode = 0x00;
		for (int i = 0; i < caPacket.length - 1; i++) {
			cCheckCode ^= caPacket[i];
		}
		caPacket[caPacket.length - 1] = cCheckCode;

		return caPacket;
	}

	/**
	 * Writes one dot per acknowledged data packet. An acknowledgement is two bytes: the command's
	 * complement (for 0x83 that is 0x7C), then 0xE0.
	 */
	private boolean WaitForPrg(byte cCmd) {
		if (_frmLog.mUsbAdmin.GetUsbStatus()==false)
			return false;
		
		byte[] caReadBack = _frmLog.mUsbAdmin.readCommand(1000);
		if (((caReadBack.length == 2) && (caReadBack[0] == (~cCmd & 0xFF)))
				&& (caReadBack[1] == (byte) 0xE0)) {
			_frmLog.AddLog(".");
		} else {
			// Logs the reply's last byte. toHexString sign-extends a negative byte, so 0xE1 logs as
			// ffffffe1.
			_frmLog.AddLogLine("升级失败！" + "---" + "0X"+Integer.toHexString(caReadBack[caReadBack.length - 1]));
			return false;
		}

		return true;
	
	}
	
		
	/**
	 * The reply may take up to 10000 ms. As in WaitForPrg, it must be the complement, for 0x80 that is
	 * 0x7F, then 0xE0.
	 */
	private boolean WaitForClient(int cCmd, int iWaitTime, String strOperDescription) {

		// 读取USB数据状态
		if (_frmLog.mUsbAdmin.GetUsbStatus()==false)
			return false;
		
		byte[] caReadBack = _frmLog.mUsbAdmin.readCommand(10000);

		// Casting the complement to byte lets it equal the signed reply byte for any command
		// value.
		if (((caReadBack.length == 2) && (caReadBack[0] == (byte) (~cCmd & 0xFF)))
				&& (caReadBack[1] == (byte) 0xE0)) {
			_frmLog.AddLogLine(strOperDescription + "完成");
		} else {
			_frmLog.AddLogLine("升级失败！" + "---" + "0X"+Integer.toHexString(caReadBack[caReadBack.length - 1]));
			return false;
		}

		return true;
	}

	/**
	 * When the thread is started with start(), the whole upgrade runs here, with its sleeps and
	 * USB waits, and not on the caller's thread.
	 */
	@Override
	public void run() {
		UpgradeARM();
	}
}
