// Stand-in for the AIR runtime's Java API (com.adobe.fre): AIR is a host program that no registry serves.
package com.adobe.fre;

import java.nio.ByteBuffer;

/**
 * An ActionScript ByteArray. Its "length" property sizes the bytes that acquire exposes through
 * getBytes until release.
 */
public class FREByteArray extends FREObject {
	private byte[] data = new byte[0];
	private ByteBuffer bytes;

	private FREByteArray() {
		super(null);
	}

	public static FREByteArray newByteArray() {
		return new FREByteArray();
	}

	public void setProperty(String name, FREObject propertyValue) throws FRETypeMismatchException {
		if ("length".equals(name)) {
			byte[] sized = new byte[propertyValue.getAsInt()];
			System.arraycopy(data, 0, sized, 0, Math.min(data.length, sized.length));
			data = sized;
		}
	}

	public void acquire() {
		bytes = ByteBuffer.wrap(data);
	}

	public ByteBuffer getBytes() {
		if (bytes == null) {
			throw new IllegalStateException("not acquired");
		}
		return bytes;
	}

	public void release() {
		bytes = null;
	}
}
