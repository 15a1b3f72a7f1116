package com.garvovik.printersetup;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read or skipped, and goes back to the count of mark() on reset().
 * available() answers the whole size, taken when the stream was made.
 */
public class CountingInputStream extends FilterInputStream {
	private final int _iTotalSize;
	private long _lCount = 0;
	private long _lMark = 0;

	public CountingInputStream(InputStream input) throws IOException {
		super(input);
		_iTotalSize = input.available();
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) {
			_lCount++;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) {
			_lCount += n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		_lCount += skipped;
		return skipped;
	}

	@Override
	public synchronized void mark(int readlimit) {
		super.mark(readlimit);
		_lMark = _lCount;
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
		_lCount = _lMark;
	}

	@Override
	public int available() throws IOException {
		return _iTotalSize;
	}

	public long getCount() {
		return _lCount;
	}

	public int getTotalSize() {
		return _iTotalSize;
	}
}
