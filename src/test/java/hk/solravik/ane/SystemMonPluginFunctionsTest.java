/*
 * Tests the SystemMonPluginFunctions function under Robolectric through AirHost. It covers screen
 * and call monitoring with MonitorService's history, current screen state, the native alert and
 * notifications. It also covers permissions, the foreground package from usage stats, and battery
 * reports, sent both directly and through BGMonitorBatteryStateService. Broadcasts, display state
 * changes and service lifecycle calls drive the events. Results are read from the returned
 * FREObjects and the last status event. MonitorService logs on a one-second timer of its own, so
 * some tests poll its eventList with a bounded wait.
 */
package hk.solravik.ane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.adobe.fre.FREObject;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemMonPluginFunctionsTest {
	/**
	 * The JSON that battery events must carry for the values sendBatteryState broadcasts: status 2
	 * is charging, and chargePlug 1 is AC. It is compared as a string, so key order and spacing
	 * must match exactly.
	 */
	private static final String BATTERY_JSON = "{\"status\":2,\"chargePlug\":1,\"level\":80,\"scale\":100,\"voltage\":4200}";
	private final AirHost air = new AirHost();
	private Activity activity;

	@Before
	public void start() throws Exception {
		// MonitorService's handler is static: no service runs before a test starts one.
		MonitorService.mServiceHandler = null;
		activity = AirHost.airActivity();
		air.start(SystemMonPluginsExtension.class.getName(), activity);
	}

	@After
	public void stop() {
		air.stop();
	}

	private FREObject call(String... args) throws Exception {
		return air.call("SystemMonPluginFunctions", args);
	}

	private void setDisplayState(int state) {
		DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
		// Sets the default display's state, from which the current screen state and the service's
		// screen log are expected to follow.
		shadowOf(dm.getDisplay(Display.DEFAULT_DISPLAY)).setState(state);
	}

	private static Intent phoneState(String state, String number) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
	}

	/**
	 * Calling events afterwards idles the main looper, so the receivers have run before the next
	 * assertion.
	 */
	private void broadcast(Intent intent) {
		activity.sendBroadcast(intent);
		air.events();
	}

	private void sendBatteryState() {
		// Sent sticky, so a receiver registered later still gets this latest battery state.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4200));
	}

	/** Waits for MonitorService's one-second timer to log the given number of events. */
	private static void awaitLog(MonitorService service, int events) throws InterruptedException {
		// Polls up to 50 times at 100 ms, about 5 s in all. On timeout it returns quietly and
		// leaves the next assertions to fail.
		for (int i = 0; i < 50 && (service.eventList == null || service.eventList.length() < events); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void screenMonitoringReportsEventsAndTheServiceHistory() throws Exception {
		// Before any MonitorService runs, both history calls answer service not ready.
		call("requestScreenHistory");
		assertArrayEquals(new String[] { "ON_OFF_COUNTER_EVENT", "service not ready" }, air.lastEvent());
		call("clearScreenHistory");
		assertArrayEquals(new String[] { "ON_OFF_COUNTER_EVENT", "service not ready" }, air.lastEvent());

		call("monitorScreenOnOff");
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertArrayEquals(new String[] { "MONITOR_EVENT", "SCREEN_OFF" }, air.lastEvent());
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertArrayEquals(new String[] { "MONITOR_EVENT", "SCREEN_ON" }, air.lastEvent());

		// monitorScreenOnOff is expected to have asked for MonitorService. The test builds the
		// service from that intent, creates it and delivers a start command itself.
		Intent asked = shadowOf(activity).getNextStartedService();
		assertEquals(MonitorService.class.getName(), asked.getComponent().getClassName());
		ServiceController<MonitorService> controller = Robolectric.buildService(MonitorService.class, asked).create().startCommand(0, 1);
		MonitorService service = controller.get();
		try {
			// The first logged event is the initial screen on.
			awaitLog(service, 1);
			broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
			setDisplayState(Display.STATE_OFF);
			// Three entries are expected, in order: screen on, the ringing call and screen off.
			awaitLog(service, 3);

			long before = System.currentTimeMillis() / 1000L;
			call("requestScreenHistory");
			String[] event = air.lastEvent();
			assertEquals("ON_OFF_COUNTER_EVENT", event[0]);
			JSONArray history = new JSONArray(event[1]);
			assertEquals(3, history.length());
			assertEquals(Arrays.asList("screen on", "call_state_ringing", "screen off"),
					Arrays.asList(history.getJSONArray(0).getString(0), history.getJSONArray(1).getString(0), history.getJSONArray(2).getString(0)));
			// Each entry's second element is a time in seconds, checked within 2 s of the time
			// taken just before the request.
			assertTrue(Math.abs(before - history.getJSONArray(2).getLong(1)) <= 2);

			// The call goes back to idle before the history is cleared, so the next request gives
			// an empty JSON array.
			broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, ""));
			call("clearScreenHistory");
			call("requestScreenHistory");
			assertArrayEquals(new String[] { "ON_OFF_COUNTER_EVENT", "[]" }, air.lastEvent());

			// A second start logs each call event once.
			controller.startCommand(0, 2);
			broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
			assertEquals(1, service.eventList.length());
		} finally {
			controller.destroy();
		}
		// After destroy, another ringing broadcast must leave the log at one entry, so the
		// service's call receiver is gone.
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
		assertEquals(1, service.eventList.length());
	}

	@Test
	public void currentScreenState() throws Exception {
		// The display starts on, so the state stays SCREEN_ON until it is set off.
		assertEquals("SCREEN_ON", call("getCurrentScreenState").getAsString());
		setDisplayState(Display.STATE_OFF);
		assertEquals("SCREEN_OFF", call("getCurrentScreenState").getAsString());
	}

	@Test
	public void callStateAndIncomingNumber() throws Exception {
		call("monitorCallState");
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
		assertArrayEquals(new String[] { "CALL_STATE_EVENT", TelephonyManager.EXTRA_STATE_RINGING }, air.lastEvent());
		// The number from the ringing broadcast must be kept for incomingPhoneNumber.
		assertEquals("5551234", call("incomingPhoneNumber").getAsString());
	}

	@Test
	public void nativeAlertShowsTheDialog() throws Exception {
		// nativeAlert returns the title. It shows a dialog with the message and a neutral button
		// labelled with the third argument.
		assertEquals("Low battery", call("nativeAlert", "Low battery", "Plug in the charger", "OK").getAsString());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Low battery", shadowOf(dialog).getTitle().toString());
		assertEquals("Plug in the charger", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void localNotificationsAreKeptSideBySide() throws Exception {
		call("localNotification", "Reminder", "Drink water", "7");
		// Both notifications share the third argument 7 and both must stay posted, so that
		// argument does not make the second replace the first.
		call("localNotification", "Reminder", "Stand up", "7");
		List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(2, posted.size());
		assertEquals("Reminder", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Drink water", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Stand up", posted.get(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void permissionsAreCheckedAndAskedFor() throws Exception {
		assertEquals(PackageManager.PERMISSION_DENIED, call("checkPermission", Manifest.permission.CAMERA).getAsInt());
		// Without the permission the call answers false and asks for READ_PHONE_STATE with request
		// code 257.
		assertEquals("false", call("requestPhoneStatePermission").toString());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(257, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE }, request.requestedPermissions);
		// As on a device, usage access is at its default until the user turns it on in Settings.
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE));
		appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
		// While usage access is not allowed, the call answers false and opens the usage access
		// settings for a result with request code 258.
		assertEquals("false", call("requestUsageStatePermission").toString());
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.intent.getAction());
		assertEquals(258, settings.requestCode);

		// Once CAMERA and READ_PHONE_STATE are granted, the check passes and the phone-state
		// request answers true.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
		assertEquals(PackageManager.PERMISSION_GRANTED, call("checkPermission", Manifest.permission.CAMERA).getAsInt());
		assertEquals("true", call("requestPhoneStatePermission").toString());
		appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		assertEquals("true", call("requestUsageStatePermission").toString());
	}

	@Test
	public void foregroundPackageIsTheMostRecentlyUsed() throws Exception {
		// With no usage stats, the answer is the literal unknow.
		assertEquals("unknow", call("getForegroundActivityPackageName").getAsString());
		UsageStatsManager usm = (UsageStatsManager) activity.getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		String[] packages = { "com.example.mail", "com.example.game", "com.example.maps" };
		// The game was last used 1 s ago, mail 60 s ago and maps 300 s ago. Every entry shares the
		// same first and last timestamps, so only the last time used decides, and the game wins.
		long[] lastUsed = { now - 60000, now - 1000, now - 300000 };
		for (int i = 0; i < packages.length; i++) {
			shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
					.setPackageName(packages[i]).setFirstTimeStamp(now - 500000).setLastTimeStamp(now - 500)
					.setLastTimeUsed(lastUsed[i]).build());
		}
		assertEquals("com.example.game", call("getForegroundActivityPackageName").getAsString());
	}

	@Test
	public void batteryStateIsSentAsJson() throws Exception {
		call("monitorBatteryState");
		// Monitoring is turned on first, so this broadcast must come back as BATTERY_STATE_EVENT
		// with BATTERY_JSON.
		sendBatteryState();
		assertArrayEquals(new String[] { "BATTERY_STATE_EVENT", BATTERY_JSON }, air.lastEvent());
	}

	@Test
	public void backgroundBatteryServiceSendsItsJsonBack() throws Exception {
		// The call returns null and only asks for the background service. The test starts that
		// service by hand before sending the battery state.
		assertNull(call("bgMonitorBatteryState"));
		Intent asked = shadowOf(activity).getNextStartedService();
		assertEquals(BGMonitorBatteryStateService.class.getName(), asked.getComponent().getClassName());
		Robolectric.buildService(BGMonitorBatteryStateService.class, asked).create().startCommand(0, 1);
		sendBatteryState();
		assertArrayEquals(new String[] { "BATTERY_BG_STATE_EVENT", BATTERY_JSON }, air.lastEvent());
	}
}
