/*
 * Exercises the PluginFunctions function through AirHost under Robolectric. Each test sets the
 * shadow state of a platform service before a call, then checks the returned FREObject or the
 * status event that follows. The areas covered are device identity, network state, local IP,
 * download path, the install intent, keyboard height, and media pickers routed through
 * ForwardActivity. Video snapshots and APK asset dates are covered too. Pickers are opened by a
 * call and rebuilt as a ForwardActivity from the recorded intent, then ended by feeding it a
 * result. MediaProvider is registered under the media store authority so that picked URIs resolve
 * to file paths.
 */
package hk.solravik.ane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.adobe.fre.FREObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PluginFunctionsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final AirHost air = new AirHost();
	private Activity activity;

	@Before
	public void start() throws Exception {
		activity = AirHost.airActivity();
		air.start(ANEPluginsExtension.class.getName(), activity);
	}

	@After
	public void stop() {
		air.stop();
	}

	private FREObject call(String... args) throws Exception {
		return air.call("PluginFunctions", args);
	}

	@Test
	public void deviceIdentity() throws Exception {
		assertEquals(Build.MODEL, call("getDeviceProperties", "MODEL").getAsString());
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), call("getDeviceProperties", "SDK_INT").getAsString());
		// A name that is not an exact Build field name, here lowercase model, is expected to give
		// unknown.
		assertEquals("unknown", call("getDeviceProperties", "model").getAsString());

		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", call("getAndroidID").getAsString());

		// The IMEI is expected to be the device id set on TelephonyManager's shadow.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals("356938035643809", call("getIMEI").getAsString());

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("02:11:22:33:44:55");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		assertEquals("02:11:22:33:44:55", call("getWifiMAC").getAsString());
	}

	@Test
	public void network() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

		// A connected Wi-Fi network is set both as the TYPE_WIFI entry and as the active network,
		// so a lookup by type and a lookup of the active network both find it.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		assertEquals("true", call("isWifiConnected").toString());
		// The expected SSID keeps the double quotes around the name.
		assertEquals("\"HomeNet\"", call("getCurrentSSID").getAsString());
		assertEquals("WiFi", call("getNetworkConnectionType").getAsString());

		// Wi-Fi is now disconnected while a connected mobile network is active. The expected
		// results are false for Wi-Fi, an empty SSID and the type Mobile.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("false", call("isWifiConnected").toString());
		assertEquals("", call("getCurrentSSID").getAsString());
		assertEquals("Mobile", call("getNetworkConnectionType").getAsString());

		// With no active network at all, the type becomes Not Reachable.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("Not Reachable", call("getNetworkConnectionType").getAsString());
	}

	@Test
	public void localIPIsANonLoopbackIPv4AddressOfThisMachine() throws Exception {
		// Lists the non-loopback IPv4 addresses the JVM reports for this machine. The plugin's
		// answer must be one of them, or empty when there are none.
		List<String> addresses = new ArrayList<String>();
		for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(intf.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					addresses.add(address.getHostAddress());
				}
			}
		}
		String ip = call("getLocalIP").getAsString();
		assertTrue(ip, addresses.isEmpty() ? ip.isEmpty() : addresses.contains(ip));
	}

	@Test
	public void downloadPath() throws Exception {
		// The expected path comes from Environment under the same Robolectric setup, so no
		// directory is hard-coded.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
				call("getDownloadPath").getAsString());
	}

	@Test
	public void installAppOpensThePackageInstallerOnTheFile() throws Exception {
		// installApp returns null. It starts an ACTION_VIEW intent whose data is a file URI of the
		// path, aimed by class name at the package installer activity.
		assertNull(call("installApp", "/sdcard/Download/app.apk"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.fromFile(new File("/sdcard/Download/app.apk")), started.getData());
		assertEquals("com.android.packageinstaller.PackageInstallerActivity", started.getComponent().getClassName());
	}

	@Test
	public void keyboardHeightIsTheRootViewBelowTheVisibleFrame() throws Exception {
		// Robolectric takes the visible frame from the display: a keyboard leaves the top 170 px.
		int rootHeight = activity.getWindow().getDecorView().getHeight();
		// If the root view were 800 px high, a 170 px display would give an expected keyboard
		// height of 630.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(170);
		assertEquals(rootHeight - 170, call("getKeyboardHeight").getAsInt());
	}

	/** The media provider, holding one DATA path for each row URI. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * The map is static so rows put by a test are seen by the provider instance Robolectric
		 * creates. Keys are full row URIs, and nothing here clears them between tests.
		 */
		static final Map<Uri, String> rows = new HashMap<Uri, String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Two lookup styles are served. Without a selection the URI is the row itself; with
			// one, the first selection argument is appended to the URI as the row id. addRow
			// passes a single value, so it fits only a one-column projection, and an unknown row
			// gives an empty cursor.
			Uri row = selection == null ? uri : Uri.withAppendedPath(uri, selectionArgs[0]);
			MatrixCursor cursor = new MatrixCursor(projection);
			if (rows.containsKey(row)) {
				cursor.addRow(new Object[] { rows.get(row) });
			}
			return cursor;
		}

		/**
		 * The provider serves queries only; the other operations return null or 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * The call must return null and start a ForwardActivity. That intent is used to build and set
	 * up a real ForwardActivity, whose onCreate hands it to the context to launch the picker.
	 */
	private ForwardActivity openPicker(String action) throws Exception {
		assertNull(call(action));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ForwardActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(ForwardActivity.class, started).setup().get();
	}

	/**
	 * Answers the picker that the ForwardActivity asked for with the given result code. When a URI
	 * is given, the answer carries it as the intent's data. The ForwardActivity must then be
	 * finishing, and the last status event is returned.
	 */
	private String[] pick(String action, int resultCode, Uri picked) throws Exception {
		ForwardActivity forward = openPicker(action);
		ShadowActivity.IntentForResult asked = shadowOf(forward).getNextStartedActivityForResult();
		shadowOf(forward).receiveResult(asked.intent, resultCode, picked == null ? null : new Intent().setData(picked));
		assertTrue(forward.isFinishing());
		return air.lastEvent();
	}

	@Test
	public void pickersAskForTheirTypeThroughForwardActivity() throws Exception {
		// Each picker's request code is expected to be its index in this order: 0 for image, 1 for
		// video, 2 for audio and 3 for any file.
		String[][] pickers = { { "GALLERY_IMAGE", "image/*" }, { "GALLERY_VIDEO", "video/*" },
				{ "GALLERY_AUDIO", "audio/*" }, { "BROWSE_FILE", "*/*" } };
		for (int i = 0; i < pickers.length; i++) {
			ShadowActivity.IntentForResult asked = shadowOf(openPicker(pickers[i][0])).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
			assertEquals(pickers[i][1], asked.intent.getType());
			assertEquals(i, asked.requestCode);
		}
	}

	@Test
	public void pickedItemsComeBackWithTheirPathFromTheMediaProvider() throws Exception {
		// Registering under MediaStore.AUTHORITY sends the plugin's media store queries to
		// MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 42);
		MediaProvider.rows.put(image, "/sdcard/DCIM/cat.jpg");
		// For the browse result below to resolve, the plugin must query the external files table
		// with 7 as the selection argument. MediaProvider then appends 7 to form this row URI.
		MediaProvider.rows.put(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), 7), "/sdcard/Download/report.pdf");

		assertArrayEquals(new String[] { "GALLERY_SELECTED", "/sdcard/DCIM/cat.jpg" },
				pick("GALLERY_IMAGE", Activity.RESULT_OK, image));
		assertArrayEquals(new String[] { "GALLERY_SELECTED", "/sdcard/Download/report.pdf" },
				pick("BROWSE_FILE", Activity.RESULT_OK, Uri.parse("content://com.android.externalstorage.documents/document/primary%3A7")));
	}

	@Test
	public void cancelledPickComesBackAsGalleryCancel() throws Exception {
		// A cancelled pick with no data gives GALLERY_CANCEL with an empty level.
		assertArrayEquals(new String[] { "GALLERY_CANCEL", "" }, pick("GALLERY_VIDEO", Activity.RESULT_CANCELED, null));
	}

	@Test
	public void movieSnapshotWritesTheFrameAsJpeg() throws Exception {
		String video = folder.newFile("clip.mp4").getAbsolutePath();
		AirHost.addVideoFrame(video);
		File jpeg = new File(folder.getRoot(), "clip.jpg");

		// The frame comes from the metadata that addVideoFrame registers for this path.
		assertEquals("success", call("getMovieSnapshot", video, jpeg.getPath()).getAsString());
		byte[] written = Files.readAllBytes(jpeg.toPath());
		// FF D8 is the JPEG start-of-image marker, so the file must at least begin as a JPEG.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(written, 2));

		// An empty file with no registered metadata gives fail.
		assertEquals("fail", call("getMovieSnapshot", folder.newFile("empty.mp4").getPath(), jpeg.getPath()).getAsString());
	}

	@Test
	public void assetsModifyDateIsTheEntryTimeInTheInstalledApk() throws Exception {
		// The format has no time zone, so parse and the expected string both use the default zone.
		// Minute precision also fits the zip entry's DOS time, which only has two-second
		// resolution.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		File apk = folder.newFile("app.apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		ZipEntry entry = new ZipEntry("assets/data.json");
		entry.setTime(format.parse("2017-03-04 05:06").getTime());
		zip.putNextEntry(entry);
		zip.write('{');
		zip.close();
		// Pointing the package's sourceDir at the zip makes it the installed APK that the plugin
		// reads.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.sourceDir = apk.getPath();

		assertEquals("2017-03-04 05:06", call("getAssetsModifyDate", "assets/data.json").getAsString());
		// An entry missing from the APK gives null.
		assertNull(call("getAssetsModifyDate", "assets/missing.json"));
	}
}
