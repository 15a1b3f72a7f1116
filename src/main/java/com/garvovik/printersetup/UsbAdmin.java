/*
 * Finds and opens a USB printer from a fixed list of vendor and product IDs, then moves raw bytes
 * to and from it over bulk endpoints. Openusb asks the UsbManager for permission on attached
 * devices, and the answer arrives later in mUsbReceiver, which passes a granted device to
 * setDevice. setDevice checks the IDs, picks a printer-class interface with a bulk OUT endpoint
 * and a bulk IN endpoint, opens it and claims it. It then posts a Message to activity.handler: 99
 * on success, 98 when opening fails, 97 for a wrong model or no printer interface. sendCommand and
 * readCommand then use mConnection and the chosen endpoints.
 */
package com.garvovik.printersetup;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

public class UsbAdmin {
	private static final String TAG = "UsbAdmin";
	/**
	 * Static, so permission requests use the intent built by the most recently constructed
	 * instance.
	 */
	private static PendingIntent mPermissionIntent = null;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private UsbManager mUsbManager;
	private UsbDevice mDevice;
	private UsbDeviceConnection mConnection; 
	private UsbEndpoint mUsbEpIn;
	private UsbEndpoint mUsbEpOut;
	/**
	 * Decimal strings of the last examined device's IDs, set even when that device is rejected;
	 * UpgradeFile compares them in its hardware-version rules.
	 */
	public String mUsbPID = null;
	public String mUsbVID = null;
	private MainActivity activity;
	
	/**
	 * Registers the permission receiver on the activity, so results can arrive once the
	 * constructor returns.
	 */
	public UsbAdmin(MainActivity context){
		mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		context.registerReceiver(mUsbReceiver, filter);
		activity = context;
	}
	
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if(device != null){
							setDevice(device);
						}else{
							// A grant without a device closes any open connection and clears
							// mDevice, so the status reports no device.
							Closeusb();
							mDevice = device;
						}
					}else{
						// On a denial nothing changes, and a later Openusb asks again.
						Log.d(TAG, "permission denied for device " + device);
					}
				}
			}
		}
	}; 
	
	private void setDevice(UsbDevice device) {
		UsbInterface intf = null;

		if (device != null) {
			int InterfaceCount = device.getInterfaceCount();
			// First filter on IDs; a rejected device still gets its PID/VID recorded and triggers
			// message 97.
			if((device != null) && (
					(device.getProductId() == 0x621 && device.getVendorId() == 0x28E9) || 
					(device.getProductId() == 0x122 && device.getVendorId() == 0x09C6)||
					(device.getProductId() == 0x222 && device.getVendorId() == 0x09C6)||
					(device.getProductId() == 0x55aa && device.getVendorId() == 0x19f5)
					)){
				mUsbPID = String.valueOf(device.getProductId());
				mUsbVID = String.valueOf(device.getVendorId());
				mDevice = device;

				int j,i1 = 0;
				// Walks the interfaces for the printer class and, within it, the first bulk OUT
				// endpoint; on a hit both loops break, leaving intf and i1 on that interface and
				// endpoint.
				for(j=0;j<InterfaceCount;j++){
					intf = device.getInterface(j);
					Log.i(TAG, "接口是:"+j+"类是:"+intf.getInterfaceClass());
					if(intf.getInterfaceClass()==UsbConstants.USB_CLASS_PRINTER){                          //打印机类0x7
						int UsbEndpointCount = intf.getEndpointCount();
						for(i1=0;i1<UsbEndpointCount;i1++){
							UsbEndpoint ep = intf.getEndpoint(i1);
							Log.i(TAG, "端点是:"+i1+"方向是:"+ep.getDirection()+"类型是:"+ep.getType());
							if((ep.getDirection()==UsbConstants.USB_DIR_OUT) && (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)){    //方向为0out  类型是批量2              
								Log.i(TAG, "接口是:"+j+"端点是:"+i1);
								break;
							}            
						} 
						// The inner loop ends with i1 equal to the endpoint count only when no
						// bulk OUT endpoint was found, so a smaller value means a match.
						if(i1!=UsbEndpointCount)                              //找到批量输出端点
							break;
					} 
				}
				// j reaching the count means no interface qualified, and nothing is opened.
				if(j==InterfaceCount){ 
					Log.i(TAG, "没有打印机接口");
					Message msg=new Message();
					msg.what= 97;
					msg.obj = "没有打印机接口";  
					activity.handler.sendMessage(msg); 
					return;
				} 
				if((mDevice != null)&&((
						(mDevice.getProductId() == 0x621 && mDevice.getVendorId() == 0x28E9) || 
						(mDevice.getProductId() == 0x122 && mDevice.getVendorId() == 0x09C6)||
						(mDevice.getProductId() == 0x222 && mDevice.getVendorId() == 0x09C6)||
						(mDevice.getProductId() == 0x621 && mDevice.getVendorId() == 0x19f5) ||
						(mDevice.getProductId() == 0x55aa && mDevice.getVendorId() == 0x19f5)
						))){
					if(intf != null) {
						if(intf.getEndpoint(i1) != null){
							mUsbEpOut = intf.getEndpoint(i1);
						}
						// Keeps the last bulk IN endpoint if the interface has several; with none,
						// mUsbEpIn keeps its earlier value.
						for(i1=0;i1<intf.getEndpointCount();i1++){                //批量输入端点
							if((intf.getEndpoint(i1).getDirection()==UsbConstants.USB_DIR_IN) && (intf.getEndpoint(i1).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)){
								mUsbEpIn = intf.getEndpoint(i1);
							}
						}
					}
					if(device != null){	
						UsbDeviceConnection connection = mUsbManager.openDevice(device);
						// With force true, claimInterface detaches any kernel driver holding the
						// interface; only a successful claim sets mConnection.
						if(connection!= null && connection.claimInterface(intf, true)){
							Log.i(TAG, "打开成功！ ");
							mConnection = connection;
							Message msg=new Message();
							msg.what= 99;
							msg.obj = "打开成功";  
							activity.handler.sendMessage(msg); 

						}else{
							mConnection = null;
							Message msg=new Message();
							msg.what= 98;
							msg.obj = "打开失败";  
							Log.i(TAG, "打开失败！ ");
							activity.handler.sendMessage(msg);
						}  		
					}
				}else{
					mUsbPID = String.valueOf(device.getProductId());
					mUsbVID = String.valueOf(device.getVendorId());
					Log.i(TAG,"不是指定打印机品牌");
					Message msg=new Message();
					msg.what= 97;
					msg.obj = "打印机型号不对";  
					activity.handler.sendMessage(msg);
					return;
				}
			}else{
				mUsbPID = String.valueOf(device.getProductId());
				mUsbVID = String.valueOf(device.getVendorId());
				Log.i(TAG,"不是指定打印机品牌");
				Message msg=new Message();
				msg.what= 97;
				msg.obj = "打印机型号不对";  
				activity.handler.sendMessage(msg);
				return;
			}
			
		}
	}
	
	/**
	 * With a known device it retries setDevice first, and if that does not connect it asks
	 * permission for every attached device; with no device it asks for all of them. Each answer
	 * comes back through mUsbReceiver.
	 */
	public void Openusb(){
        
		if(mDevice != null)
		{
			setDevice(mDevice);
			if(mConnection == null){
		        HashMap<String,UsbDevice> deviceList = mUsbManager.getDeviceList();
		        Iterator <UsbDevice> deviceIterator = deviceList.values().iterator();
		        while(deviceIterator.hasNext()){
		            UsbDevice device = deviceIterator.next();
	     			mUsbManager.requestPermission(device, mPermissionIntent);		
		        }
			}
		}else{
			HashMap<String,UsbDevice> deviceList = mUsbManager.getDeviceList();
		    Iterator <UsbDevice> deviceIterator = deviceList.values().iterator();
		    while(deviceIterator.hasNext()){
		       	UsbDevice device = deviceIterator.next();
		       	mUsbManager.requestPermission(device, mPermissionIntent);		
		    }
		}
		
	}

	/**
	 * Dropping the connection makes GetUsbStatus return false; mDevice and the endpoints are kept
	 * for a later Openusb.
	 */
	public void Closeusb(){
		if(mConnection != null){
			mConnection.close();
			mConnection = null;
		}
	}

	/**
	 * Language true selects Chinese text; a known device without a connection is reported as not a
	 * printer, which also covers a failed open or claim.
	 */
	public String GetUsbStatus(boolean Language){
		String Status = "No Usb Device!";
		if (mDevice == null) {
			if(Language){
				Status = "没有Usb设备！";
			}else{
				Status = "No Usb Device!";
			}
		} else {
			if (mConnection == null) {
				if(Language){
					Status = "Usb设备不是打印机！";
				}else{
					Status = "Usb device is not a printer!";
				}
			} else {
				if(Language){
					Status = "Usb打印机打开成功！";
				}else{
					Status = "Usb Printer Open success！";
				}	
			}
		}
		return Status;
	}
	
	/**
	 * True only while a claimed connection is held.
	 */
	public boolean GetUsbStatus(){
		return(mConnection != null);
	}
	
	/**
	 * Writes the whole array to the bulk OUT endpoint in one transfer; with no connection len
	 * stays -1 and the call returns false, while a partial write still counts as success.
	 */
	public boolean sendCommand(byte[] Content,int timeout){
		int len = -1;
		synchronized(this)
		{
			if(mConnection != null) len = mConnection.bulkTransfer(mUsbEpOut, Content, Content.length, timeout);
			boolean Result=true;
			if(len < 0){
				Result=false;
				Log.i(TAG, "发送失败！ "+len);
			}else{
				Result=true;
				Log.i(TAG, "发送"+len+"字节数据");
			}
			return Result;
		}
	}
	
	/**
	 * Reads one packet from the bulk IN endpoint into a buffer sized to the endpoint's max packet
	 * size.
	 */
	public byte[] readCommand(int timeout){
		if(mUsbEpIn == null) return new byte[]{'W'};
		byte[] data = new byte[mUsbEpIn.getMaxPacketSize()];
		int len = -1;
		int mRcvMsgCount = 2;
		synchronized(this)
		{
			// The post-decrement from 2 runs the body at most twice, and the first non-negative
			// length ends the loop.
			while(mRcvMsgCount-- > 0)
			{
				if(mConnection != null) len = mConnection.bulkTransfer(mUsbEpIn, data, data.length, timeout);
				if(len < 0){
					Log.i(TAG, "接收失败！ "+len);
				}
				else{
					try {
						Log.i(TAG,"接收"+len+"字节数据");
						Log.i(TAG, "收到数据："+new String(data,"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
		// Returns only the bytes received; a failed, empty or connectionless read returns the
		// single byte 'W' instead.
		if(len > 0){
			byte[] retData = new byte[len];
			for(int i = 0; i < len; i++){
				retData[i] = data[i];
			}
			return retData;
		}
		else{
			byte[] retData = new byte[1];
			retData[0] = 'W';
			return retData;
		}
	}
}
