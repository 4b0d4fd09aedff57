/*
 * A ByteArrayOutputStream that hands out its internal buffer without copying and carries a
 * validSize that callers set and read themselves.
 */
package com.fh.search.storage.client;

import java.io.ByteArrayOutputStream;

public class WrapByteArrayOutputStream extends ByteArrayOutputStream {
	
	private long validSize = 0;
	
	public WrapByteArrayOutputStream() {
		super();
	}
	
	public WrapByteArrayOutputStream(int size) {
		super(size);
	}

	/**
	 * Returns the live buffer: it is longer than size() and is replaced when the stream grows.
	 */
	public final byte[] getByteArray() {
		return buf;
	}
	
	public final int getCapacity() {
		return buf.length;
	}

	public long getValidSize() {
		return validSize;
	}

	public void setValidSize(long validSize) {
		this.validSize = validSize;
	}
}
