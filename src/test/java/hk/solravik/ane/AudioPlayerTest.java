/*
 * Drives the AudioPlayer function through AirHost with Robolectric's MediaPlayer shadow. It idles
 * the main looper to stand for time spent playing. The tests cover playing to the end with pause
 * and seek, and a missing file that gives AUDIO_PLAY_ERROR and leaves no usable player. They also
 * cover app:/ paths, which are read from the assets of an APK.
 */
package hk.solravik.ane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.adobe.fre.FREObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final AirHost air = new AirHost();

	@Before
	public void start() throws Exception {
		air.start(ANEPluginsExtension.class.getName(), AirHost.airActivity());
		// The media framework: every source it opens plays for 3 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
	}

	@After
	public void stop() {
		air.stop();
	}

	private FREObject call(String... args) throws Exception {
		return air.call("AudioPlayer", args);
	}

	/**
	 * Idling the main looper for the given time moves the shadow player's position forward and
	 * fires completion when the duration is reached.
	 */
	private static void play(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsAFileToItsEnd() throws Exception {
		call("init", folder.newFile("song.mp3").getPath());
		assertEquals(3000, call("getDuration").getAsInt());
		call("play");
		play(1000);
		call("pause");
		assertEquals(1000, call("position").getAsInt());
		call("seek", "2500");
		assertEquals(2500, call("position").getAsInt());
		// Playing resumes from 2500 ms, and 500 ms more reaches the 3000 ms duration, so the last
		// status event is AUDIO_PLAY_COMPLETE with an empty level.
		call("play");
		play(500);
		assertArrayEquals(new String[] { "AUDIO_PLAY_COMPLETE", "" }, air.lastEvent());
		call("stop");
		call("dispose");
		// Once disposed, the duration reads 0, as when no player exists.
		assertEquals(0, call("getDuration").getAsInt());
	}

	@Test
	public void missingFileGivesAnErrorAndLeavesNoPlayer() throws Exception {
		call("init", "/sdcard/none.mp3");
		String[] event = air.events().get(0);
		assertEquals("AUDIO_PLAY_ERROR", event[0]);
		assertTrue(event[1], event[1].contains("/sdcard/none.mp3"));
		call("play");
		assertEquals(0, call("getDuration").getAsInt());
		assertEquals(0, call("position").getAsInt());
	}

	@Test
	public void appPathIsReadFromTheAssets() throws Exception {
		// The installed APK holds assets/sound/click.mp3, stored uncompressed as aapt stores media.
		File apk = folder.newFile("app.apk");
		byte[] sound = { 'I', 'D', '3' };
		CRC32 crc = new CRC32();
		crc.update(sound);
		ZipEntry entry = new ZipEntry("assets/sound/click.mp3");
		// ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry, which is
		// why both are computed first.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(sound.length);
		entry.setCrc(crc.getValue());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(entry);
			zip.write(sound);
		}
		// The zip is added to the AssetManager through its non-public addAssetPath, so
		// assets/sound/click.mp3 can be opened as an asset.
		ReflectionHelpers.callInstanceMethod(air.context.getActivity().getApplicationContext().getAssets(),
				"addAssetPath", ClassParameter.from(String.class, apk.getPath()));

		call("init", "app:/sound/click.mp3");
		assertTrue(air.events().isEmpty());
		assertEquals(3000, call("getDuration").getAsInt());
		// The first player is kept so the test can check that a failing second init releases it,
		// which the shadow reports as state END.
		MediaPlayer first = ((AudioPlayer) air.functions.get("AudioPlayer")).mPlayer;
		call("init", "app:/sound/none.mp3");
		assertEquals("AUDIO_PLAY_ERROR", air.events().get(0)[0]);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}
}
