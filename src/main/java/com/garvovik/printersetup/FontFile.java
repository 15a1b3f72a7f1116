/*
 * Checks an upgrade file and then streams it in packets. The file is a run of blocks, each made of
 * marker bytes 28 and 127, a 3-byte big-endian address, a 3-byte big-endian length and that many
 * data bytes. A constructor scans the blocks with GetNextBlock to set DataCheckOK for CheckFile,
 * then rewinds so ReadNextData starts again from the first block. ReadNextData cuts each block
 * into 4112-byte packets aligned to 4096-byte address pages and keeps its place in the _iCur
 * fields between calls. GetProgress and GetSize report the data bytes sent so far.
 */
package com.garvovik.printersetup;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class FontFile {
	
	/**
	 * Needs a stream the caller has already marked, since it resets both before and after the
	 * scan. Exceptions are only printed.
	 */
	@SuppressWarnings("deprecation")
	public FontFile(CountingInputStream input) {
		try {
			_dataFileStream = input;
			_dataFileStream.reset();
			do {
				DataCheckOK = GetNextBlock();
			} while (DataCheckOK == constBlockContinue);
		
			try {
				_dataFileStream.reset();
			} catch (Exception e) {
			}
			_iBlockIndex = 0;
			_iTotalSize = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks with a limit of available() so the reset after the full scan can rewind to the start.
	 */
	@SuppressWarnings("deprecation")
	public FontFile(String strFileName) {
		_strFileName = strFileName;
		try {
			_dataFileStream = new CountingInputStream(new BufferedInputStream(
					new FileInputStream(_strFileName)));
			_dataFileStream.mark(_dataFileStream.available());//重载标志位置
			do {
				DataCheckOK = GetNextBlock();
			} while (DataCheckOK == constBlockContinue);
			try {
				_dataFileStream.reset();
			} catch (Exception e) {
			}
			
			_iBlockIndex = 0;
			_iTotalSize = 0;
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Reads one block and discards its data. Returns constBlockError on wrong markers, a negative
	 * field, a short read or an exception. Otherwise getCount() equal to available() picks
	 * constBlocksReadOver, and anything else picks constBlockContinue.
	 */
	private byte GetNextBlock()
	{
		byte rval = constBlockError;
		
		try {
			int iFlag1 = _dataFileStream.read();
			int iFlag2 = _dataFileStream.read();
			if ((iFlag1 == 28) && (iFlag2 == 127))
			{
				// Example: bytes 00 12 34 give 4660. A -1 end-of-stream in the top byte leaves the
				// value negative, which the check below rejects.
				int iAddr = _dataFileStream.read();
				iAddr <<= 8;
				iAddr += _dataFileStream.read();
				iAddr <<= 8;
				iAddr += _dataFileStream.read();
				
				int iSize = _dataFileStream.read();
				iSize <<= 8;
				iSize += _dataFileStream.read();
				iSize <<= 8;
				iSize += _dataFileStream.read();
				
				if ((iAddr < 0) || (iSize < 0))
				{
					return rval;
				}
				byte[] bData = new byte[iSize];
				try {
					int iReadBack = _dataFileStream.read(bData, 0, iSize);
					if (iReadBack == iSize)
					{
						long count = _dataFileStream.getCount();
						int size = _dataFileStream.available();
						if(count == size)
						{
							rval = constBlocksReadOver;
						}
						else
							rval = constBlockContinue;
					}
				} catch (Exception e) {
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return rval;
	}
	
	public String CheckFile()
	{
		if (DataCheckOK != constBlocksReadOver)
		{
			return "升级文件检查失败，文件校验错误！";
		}
		else
		{
			return "升级文件检查通过！";
		}
	}
	
	/**
	 * Returns the next packet, or null at the end or on error. Finding the markers starts a new
	 * block; otherwise the two bytes just read are data that continues the current block. Bytes
	 * 1-2 hold the packet index and data starts at byte 4. Bytes 4100-4103 hold the big-endian
	 * address and bytes 4104-4105 the data length.
	 */
	public byte[] ReadNextData() throws IOException
	{
		byte[] rcBlockData = null;	
		if(_dataFileStream.getCount() == _dataFileStream.available())
		{
			return rcBlockData;//null
		}
		
		try {
			int iFlag1 = _dataFileStream.read();
			int iFlag2 = _dataFileStream.read();
			if ((iFlag1 == 28) && (iFlag2 == 127))
			{
				_iPacketAddr = _dataFileStream.read();
				_iPacketAddr <<= 8;
				_iPacketAddr += _dataFileStream.read();
				_iPacketAddr <<= 8;
				_iPacketAddr += _dataFileStream.read();
				
				_iPacketSize = _dataFileStream.read();
				_iPacketSize <<= 8;
				_iPacketSize += _dataFileStream.read();
				_iPacketSize <<= 8;
				_iPacketSize += _dataFileStream.read();
				
				if ((_iPacketAddr < 0) || (_iPacketSize < 0))
				{
					return null;
				}
				// The index restarts at each block header, so a block's first packet is 1.
				_iBlockIndex = 0;
				
				int iSizeFirst;	
				int iOffset = 1;
				int addr = _iPacketAddr;
				
				//首块只读到4096边界，块更短时只读到块尾
				iSizeFirst = Math.min(4096 - (addr % 4096), _iPacketSize);
				int iSizeTemp = iSizeFirst;
				_iBlockIndex = _iBlockIndex + 1;
				rcBlockData = new byte[4112];
				//块序号，高字节在前
				rcBlockData[iOffset] = (byte) ((_iBlockIndex >> 8) & 0xff);
				iOffset = iOffset + 1;
				rcBlockData[iOffset] = (byte) (_iBlockIndex & 0xff);
				iOffset = iOffset + 2;
				
				// Example: address 4660 and size 10000 give an offset of 564 and a first chunk of
				// min(3532, 10000) = 3532 bytes, placed at byte 568.
				int iOffset1 = addr % 4096;
				_dataFileStream.read(rcBlockData, iOffset + iOffset1, iSizeTemp);	
				//地址和长度字段固定位于4100处
				iOffset = 4100;
				rcBlockData[iOffset] = (byte) ((addr >> 24) & 0xff);	
				iOffset = iOffset + 1;
				rcBlockData[iOffset] = (byte) ((addr >> 16) & 0xff);
				iOffset = iOffset + 1;
				rcBlockData[iOffset] = (byte) ((addr >> 8) & 0xff);
				iOffset = iOffset + 1;
				rcBlockData[iOffset] = (byte) (addr & 0xff);
				iOffset = iOffset + 1;
				rcBlockData[iOffset] = (byte) ((iSizeTemp >> 8) & 0xff);
				iOffset = iOffset + 1;
				rcBlockData[iOffset] = (byte) (iSizeTemp & 0xff);
				iOffset = iOffset + 1;
								
				// In the example, _iCurAddr becomes 8192, a page boundary, and _iCurSize becomes
				// 3532.
				_iCurAddr = addr + iSizeTemp;
				_iCurSize = iSizeTemp;
				_iTotalSize = _iTotalSize + iSizeTemp;
			}
			else
			{
				// Then 6468 bytes remain: one full 4096-byte packet follows, then a last one of
				// 2372.
				int iRemainSize = _iPacketSize - _iCurSize;
				if (iRemainSize < 2)
				{
					return null;
				}
				if (iRemainSize >= 4096)
				{
					//循环节
					int iOffset = 1;
					_iBlockIndex = _iBlockIndex + 1;
					rcBlockData = new byte[4112];
					rcBlockData[iOffset] = (byte) ((_iBlockIndex >> 8) & 0xff);
					iOffset = iOffset + 1;
					rcBlockData[iOffset] = (byte) (_iBlockIndex & 0xff);
					iOffset = iOffset + 2;
					
					//已读出的两个字节属于数据
					rcBlockData[iOffset] = (byte) (iFlag1 & 0xFF);
					iOffset = iOffset + 1;
					rcBlockData[iOffset] = (byte) (iFlag2 & 0xFF);
					iOffset = iOffset + 1;
					
					// With two bytes already in place, 4094 more fill bytes 6 through 4099.
					_dataFileStream.read(rcBlockData, iOffset, 4094);		

					iOffset = 4100;
					rcBlockData[iOffset] = (byte) ((_iCurAddr >> 24) & 0xff);
					iOffset = iOffset + 1;
					rcBlockData[iOffset] = (byte) ((_iCurAddr >> 16) & 0xff);
					iOffset = iOffset + 1;
					rcBlockData[iOffset] = (byte) ((_iCurAddr >> 8) & 0xff);
					iOffset = iOffset + 1;
					rcBlockData[iOffset] = (byte) (_iCurAddr & 0xff);
					iOffset = iOffset + 1;
					rcBlockData[iOffset] = (byte) ((4096 >> 8) & 0xff);
					iOffset = iOffset + 1;
					rcBlockData[iOffset] = (byte) (4096 & 0xff);
					iOffset = iOffset + 1;
					
					_iCurAddr = _iCurAddr + 4096;
					_iCurSize = _iCurSize + 4096;
					_iTotalSize = _iTotalSize + 4096;
				}
				else
				{
					int iSizeTemp = iRemainSize;
					int iOffset = 1;
					_iBlockIndex = _iBlockIndex + 1;
					rcBlockData = new byte[4112];
					rcBlockData[iOffset] = (byte) ((_iBlockIndex >> 8) & 0xff);
					iOffset = iOffset + 1;
					rcBlockData[iOffset] = (byte) (_iBlockIndex & 0xff);
					iOffset = iOffset + 2;
					
					rcBlockData[iOffset] = (byte) (iFlag1 & 0xFF);
					iOffset = iOffset + 1;
					rcBlockData[iOffset] = (byte) (iFlag2 & 0xFF);
					iOffset = iOffset + 1;
					
					_dataFileStream.read(rcBlockData, iOffset, iSizeTemp - 2);
					
					iOffset = 4100;
					rcBlockData[iOffset] = (byte) ((_iCurAddr >> 24) & 0xff);
					iOffset = iOffset + 1;
					rcBlockData[iOffset] = (byte) ((_iCurAddr >> 16) & 0xff);
					iOffset = iOffset + 1;
					rcBlockData[iOffset] = (byte) ((_iCurAddr >> 8) & 0xff);
					iOffset = iOffset + 1;
					rcBlockData[iOffset] = (byte) (_iCurAddr & 0xff);
					iOffset = iOffset + 1;
					rcBlockData[iOffset] = (byte) ((iSizeTemp >> 8) & 0xff);
					iOffset = iOffset + 1;
					rcBlockData[iOffset] = (byte) (iSizeTemp & 0xff);
					iOffset = iOffset + 1;
					
					_iCurAddr =_iPacketAddr + iSizeTemp;
					_iCurSize =_iCurSize + iSizeTemp;
					_iTotalSize =_iTotalSize + iSizeTemp;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return rcBlockData;
	}
	
	/**
	 * Rounded-down percent of emitted bytes against available(). A result of 98 or more shows as
	 * 100, so 4900 of 5000 reports 100.
	 */
	int GetProgress()
	{
		int progress = 0;
		try {
			progress = (_iTotalSize * 100) / _dataFileStream.available();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (progress >= 98)
		{
			progress = 100;
		}
		return progress;
	}
	
	public String GetSize()
	{
		return String.valueOf(_iTotalSize);
	}
	
	String _strFileName = "";
	CountingInputStream _dataFileStream = null;
	int _iBlockIndex = 0;
	/**
	 * Sum of data bytes emitted by ReadNextData, used by GetProgress and GetSize.
	 */
	int _iTotalSize = 0;
	int _iPacketAddr = 0;
	int _iPacketSize = 0;
	/**
	 * Next continuation address and the bytes of the current block already sent, carried between
	 * ReadNextData calls.
	 */
	int _iCurAddr = 0;
	int _iCurSize = 0;
	
	/**
	 * Set from the last GetNextBlock, and an error until then. CheckFile passes only on
	 * constBlocksReadOver.
	 */
	private byte DataCheckOK = constBlockError;
	
	/**
	 * GetNextBlock's results; the constructors keep scanning while it returns constBlockContinue.
	 */
	static final byte constBlocksReadOver = 0;
	static final byte constBlockError = 1;
	static final byte constBlockContinue = 2;
	
}
