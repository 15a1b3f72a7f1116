/*
 * Reads a firmware upgrade image laid out as a 32-byte header, a 32-byte info block and a data
 * area, checks it, and then hands out its pieces. Either constructor parses the header's four
 * version bytes and two big-endian 16-bit checksums, recomputes CRC16 over the info block and the
 * data area, and records the outcome in DataCheckOK, which CheckFile reports. ReadHeader, ReadInfo
 * and ReadData each rewind the shared stream and skip to their section. Each also adds its chunk
 * size to _iTotalSize, which GetProgress turns into a percentage of the stream's total size.
 */
package com.garvovik.printersetup;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UpgradeFile {
	
    /**
     * Section sizes in bytes: the data area starts at offset 64, and ReadData hands it out in
     * 256-byte blocks.
     */
    static final int c_iHeaderSize = 32;
    static final int c_iFileInfoSize = 32;
    static final int c_iSize = 256;

    
    String	_strFileName = "";
    CountingInputStream	_dataFileStream = null;
    /**
     * Running count of bytes handed out by the Read methods; it is never reset, so one instance
     * tracks one pass.
     */
    int		_iTotalSize = 0;
    
    // 升级文件情报
    public byte ProductVersion;
    public byte HardVersion;
    public byte SoftVersion;
    public byte ToolVersion;
    private int CheckValueInfo;

	private int CheckValueData;
	/**
	 * Check outcome: 0 when the file passed, 1 for a checksum mismatch, a rejected hardware
	 * version or any exception.
	 */
	private byte DataCheckOK;
    private MainActivity _activity;

    /**
     * Opens the file itself, and its check also depends on which printer activity.mUsbAdmin last
     * examined.
     */
    public UpgradeFile(String strFileName, MainActivity activity) {

    	_strFileName = strFileName;
    	_activity = activity;

    	try {
			_dataFileStream = new CountingInputStream(new BufferedInputStream(new FileInputStream(_strFileName)));
			// Marks the start with the stream's total size as the read limit, so each later reset
			// returns to offset 0 before skipping to a section.
			_dataFileStream.mark(_dataFileStream.getTotalSize());
			byte[] caHeader = new byte[c_iHeaderSize];
			_dataFileStream.reset();
			_dataFileStream.read(caHeader, 0, c_iHeaderSize);
            ProductVersion =caHeader[0];//前1维字节是产品序列；
            HardVersion =caHeader[1];//从第2位开始是硬件版本；
            SoftVersion =caHeader[2];//从第3位开始是软件版本；
            ToolVersion =caHeader[3];//从第4位开始是升级工具版本；

        	// The PID/VID strings are the decimal forms UsbAdmin stores, so "290"/"2502" is the
        	// 0x122/0x09C6 printer; an image whose hardware byte is not 10 fails at once, without
        	// any CRC check.
        	if ("290".equals(_activity.mUsbAdmin.mUsbPID) && "2502".equals(_activity.mUsbAdmin.mUsbVID)){
                if (10 != HardVersion) {
                    DataCheckOK = 1;
                    return;
                } else {
                    DataCheckOK = 0;
                }
        } 
        // The same rule for the 0x55aa/0x19f5 printer, which needs hardware byte 11; any other
        // device skips this gate.
        if ("21930".equals(_activity.mUsbAdmin.mUsbPID) && "6645".equals(_activity.mUsbAdmin.mUsbVID)) {
            if (11 !=HardVersion) {
                DataCheckOK = 1;
                return;
            } else {
                DataCheckOK = 0;
            }
        }

            // High byte first: header bytes 0x12 and 0xAB give 0x12AB, which is compared with the
            // low 16 bits of the computed CRC.
            CheckValueInfo = (caHeader[4] & 0xff) << 8| caHeader[5] & 0xff & 0xFFFF;//从第5位开始是升级信息的CRC校验值；
            CheckValueData = (caHeader[6] & 0xff) << 8 | caHeader[7]& 0xff & 0xFFFF;//从第7位开始是数据的CRC校验值；
	        
            byte[] caInfo = new byte[c_iFileInfoSize];//读取固件的编译信息
            _dataFileStream.reset();
            _dataFileStream.skip(c_iHeaderSize);
            _dataFileStream.read(caInfo, 0, c_iFileInfoSize);
            
            _dataFileStream.reset();
            // Everything after the first 64 bytes is checksummed as data, so a 1088-byte file
            // gives 1024 data bytes; a file shorter than 64 bytes makes a negative array size,
            // which lands in the catch below as a failure.
            int iSize = _dataFileStream.getTotalSize() - c_iHeaderSize -c_iFileInfoSize;
            byte[] data = new byte[iSize];//计算剩余字节长度
            _dataFileStream.skip(c_iHeaderSize + c_iFileInfoSize);
            _dataFileStream.read(data, 0, iSize);
            
            
            final int checkCRCInfo = CRC16.calcCrc16(caInfo);//计算升级信息的CRC
            final int checkCRCData = CRC16.calcCrc16(data);
            // A mismatch in either checksum marks the file bad; both must match for 0.
            if ((checkCRCInfo&0xFFFF) != CheckValueInfo ||CheckValueData != (checkCRCData&0xFFFF)) {
                DataCheckOK = 1;
            } else {
                DataCheckOK = 0;
            }
    		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			DataCheckOK = 1;
		}catch (Exception e) {
			e.printStackTrace();
			DataCheckOK = 1;
		}

   	
 
    }
    /**
     * Relies on reset returning to the start of the image, since no mark is set here; unlike the
     * file constructor, it applies no hardware-version gate.
     */
    public UpgradeFile(CountingInputStream input){
 
		try {
	    	Log.e("UpgradeFile","11111111111111111111111111");

			_dataFileStream = input;
	    	Log.e("UpgradeFile","22222222222222222222222222");

			byte[] caHeader = new byte[c_iHeaderSize];
			_dataFileStream.reset();
			_dataFileStream.read(caHeader, 0, c_iHeaderSize);
            ProductVersion =caHeader[0];//前1维字节是产品序列；
            HardVersion =caHeader[1];//从第2位开始是硬件版本；
            SoftVersion =caHeader[2];//从第3位开始是软件版本；
            ToolVersion =caHeader[3];//从第4位开始是升级工具版本；


            CheckValueInfo = (caHeader[4] & 0xff) << 8| caHeader[5] & 0xff & 0xFFFF;//从第5位开始是升级信息的CRC校验值；
            CheckValueData = (caHeader[6] & 0xff) << 8 | caHeader[7]& 0xff & 0xFFFF;//从第7位开始是数据的CRC校验值；
	        
            byte[] caInfo = new byte[c_iFileInfoSize];//读取固件的编译信息
            _dataFileStream.reset();
            _dataFileStream.skip(c_iHeaderSize);
            _dataFileStream.read(caInfo, 0, c_iFileInfoSize);
            
            _dataFileStream.reset();
            int iSize = _dataFileStream.getTotalSize() - c_iHeaderSize -c_iFileInfoSize;
            byte[] data = new byte[iSize];//计算剩余字节长度
            _dataFileStream.skip(c_iHeaderSize + c_iFileInfoSize);
            _dataFileStream.read(data, 0, iSize);
            
            
            final int checkCRCInfo = CRC16.calcCrc16(caInfo);//计算升级信息的CRC
            final int checkCRCData = CRC16.calcCrc16(data);
            if ((checkCRCInfo&0xFFFF) != CheckValueInfo ||CheckValueData != (checkCRCData&0xFFFF)) {
                DataCheckOK = 1;
            } else {
                DataCheckOK = 0;
            }
    		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			DataCheckOK = 1;
		}catch (Exception e) {
			e.printStackTrace();
			DataCheckOK = 1;
		}

   
 
    }

    /**
     * Reads the byte at offset 8, just past the two checksums, then records getCount, rewinds and
     * skips that many bytes, so the stream is left where it was.
     */
    int GetKind() throws IOException {
        long lPos = _dataFileStream.getCount();
        _dataFileStream.reset();
        _dataFileStream.skip(8);
        int iKind = _dataFileStream.read();
        _dataFileStream.reset();
        _dataFileStream.skip(lPos);
        return iKind;
    }
    
    /**
     * Returns a Chinese message; the pass message prints the four version bytes as signed
     * decimals.
     */
    public String CheckFile() {
    	
    	
    	if (DataCheckOK !=  0) {
            return "升级文件检查失败，文件校验错误！";
        }else {
            String str = String.format("升级文件检查通过，产品序列：%d ，硬件版本：%d ，软件版本：%d " +
                            "，升级工具版本：%d",ProductVersion,HardVersion,SoftVersion,ToolVersion);
			return str;

        }
    	
    }
    
    /**
     * Always returns the info block at offset 32, whatever the current position.
     */
    byte[] ReadInfo() throws IOException {
        _dataFileStream.reset();
        _dataFileStream.skip(c_iHeaderSize);
        byte[] data = new byte[c_iFileInfoSize];
        _dataFileStream.read(data, 0, c_iFileInfoSize);
        _iTotalSize += c_iFileInfoSize;
        return data;
    }

    byte[] ReadData(int iIndex) throws IOException {
        // Offset past the header and info: index 2 gives 2*256+64 = 576.
        long lPos = iIndex * c_iSize + c_iHeaderSize+c_iFileInfoSize;
        _dataFileStream.reset();
        // Null signals that the index lies at or past the end of the stream.
        if (lPos >= _dataFileStream.getTotalSize()) {
            return null;
        }
        _dataFileStream.skip(lPos);
        byte[] data = new byte[c_iSize];
        _dataFileStream.read(data, 0, c_iSize);
        // The full 256 is counted even for a short last block, whose unread tail stays zero.
        _iTotalSize += c_iSize;
        return data;
    }

    byte[] ReadHeader() throws IOException {
        _dataFileStream.reset();
        byte[] data = new byte[c_iHeaderSize];
        _dataFileStream.read(data, 0, c_iHeaderSize);
        _iTotalSize += c_iHeaderSize;
        return data;
    }

   
 

    void Close() throws IOException{
       _dataFileStream.close();
    }

    /**
     * Percentage of bytes handed out: 980 of 1000 gives 98, and any value of 98 or more is
     * reported as 100.
     */
    public int GetProgress() {
        int iPercent = (_iTotalSize * 100) / _dataFileStream.getTotalSize();
        if (iPercent >= 98) {
            iPercent = 100;
        }
        return iPercent;
    }

    /**
     * Count of bytes handed out so far, as decimal text.
     */
    String GetSize() {
        return String.valueOf(_iTotalSize);
    }
}
