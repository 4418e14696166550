package hk.solravik.ane;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginFunctionsTest {
	private final AirHost air = new AirHost();

	@Before
	public void start() throws Exception {
		air.start(ANEPluginsExtension.class.getName(), AirHost.airActivity());
	}

	@After
	public void stop() {
		air.stop();
	}

	@Test
	public void deviceProperties() throws Exception {
		assertEquals(Build.MODEL, air.call("PluginFunctions", "getDeviceProperties", "MODEL").getAsString());
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), air.call("PluginFunctions", "getDeviceProperties", "SDK_INT").getAsString());
		assertEquals("unknown", air.call("PluginFunctions", "getDeviceProperties", "model").getAsString());
	}
}
