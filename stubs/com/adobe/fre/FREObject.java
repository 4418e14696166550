// Stand-in for the AIR runtime's Java API (com.adobe.fre): AIR is a host program that no registry serves.
package com.adobe.fre;

/**
 * An ActionScript value: it holds the value it was made from and gives it back as that type only.
 */
public class FREObject {
	private final Object value;

	protected FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(double value) {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) {
		return new FREObject(value);
	}

	public String getAsString() throws FRETypeMismatchException {
		return as(String.class);
	}

	public int getAsInt() throws FRETypeMismatchException {
		return as(Integer.class);
	}

	public double getAsDouble() throws FRETypeMismatchException {
		if (value instanceof Integer) {
			return (Integer) value;
		}
		return as(Double.class);
	}

	private <T> T as(Class<T> type) throws FRETypeMismatchException {
		if (!type.isInstance(value)) {
			throw new FRETypeMismatchException();
		}
		return type.cast(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
