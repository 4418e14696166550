/*
 * Captures standard output while GetVersionCode.main runs with no arguments. It expects exactly
 * 1.0.0 followed by the platform line separator.
 */
package air.hk.solravik.test2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class GetVersionCodeTest {

	@Test
	public void printsTheVersion() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			GetVersionCode.main(new String[0]);
		} finally {
			// Restoring the stream in finally keeps later tests printing to the real output even
			// if main throws.
			System.setOut(out);
		}
		assertEquals("1.0.0" + System.lineSeparator(), printed.toString());
	}
}
