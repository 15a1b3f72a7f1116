package com.garvovik.printersetup.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the USB label printer, a device that is not rebuilt here: a Robolectric shadow of
 * UsbDeviceConnection. Each transfer to the bulk OUT endpoint is kept as what the printer received;
 * a transfer from the bulk IN endpoint hands back the next reply that the caller queued, or -1 when
 * there is none, as a printer that doesn't answer.
 */
@Implements(UsbDeviceConnection.class)
public class StandInPrinter {
	private static final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
	private static final ConcurrentLinkedQueue<byte[]> replies = new ConcurrentLinkedQueue<>();

	public static final UsbEndpoint BULK_IN =
			new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
	public static final UsbEndpoint BULK_OUT =
			new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);

	/** Plugs in a printer whose interface has endpoint 0 bulk IN and endpoint 1 bulk OUT. */
	public static UsbDevice plugIn(int vendorId, int productId, int interfaceClass) {
		return plugIn(vendorId, productId, interfaceClass, BULK_IN, BULK_OUT);
	}

	/**
	 * Plugs in a new printer, which has received nothing and has no answers queued, with one
	 * interface of the given class and these endpoints.
	 */
	public static UsbDevice plugIn(int vendorId, int productId, int interfaceClass, UsbEndpoint... endpoints) {
		received.clear();
		replies.clear();
		UsbInterface intf = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
		intf.setEndpoints(endpoints);
		UsbConfiguration config = new UsbConfiguration(1, "printer", 0, 50);
		config.setInterfaces(new Parcelable[] {intf});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
				"printer", "label printer", "1.0", new UsbConfiguration[] {config}, "1", false, false, false,
				false, false).build(new IUsbSerialReader.Default());
		UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/** Queues the printer's next answers, one for each read. */
	public static void reply(byte[]... answers) {
		Collections.addAll(replies, answers);
	}

	/** Every transfer that the printer received, in order. */
	public static List<byte[]> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return true;
	}

	@Implementation
	protected void close() {
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			received.add(Arrays.copyOf(buffer, length));
			return length;
		}
		byte[] answer = replies.poll();
		if (answer == null) {
			return -1;
		}
		int n = Math.min(answer.length, length);
		System.arraycopy(answer, 0, buffer, 0, n);
		return n;
	}
}
