package hk.solravik.ane;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class SystemMonPluginFunctionsTest {
	private static final String FUNCTIONS = "SystemMonPluginFunctions";
	private final AirHost air = new AirHost();

	@Before
	public void start() throws Exception {
		air.start(SystemMonPluginsExtension.class.getName(), AirHost.airActivity());
	}

	@After
	public void stop() {
		air.stop();
	}

	@Test
	public void currentScreenState() throws Exception {
		assertEquals("SCREEN_ON", air.call(FUNCTIONS, "getCurrentScreenState").getAsString());
		ShadowDisplay display = shadowOf(((DisplayManager) air.context.getActivity()
				.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY));
		display.setState(Display.STATE_OFF);
		assertEquals("SCREEN_OFF", air.call(FUNCTIONS, "getCurrentScreenState").getAsString());
	}
}
