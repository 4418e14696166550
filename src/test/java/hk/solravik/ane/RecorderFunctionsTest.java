/*
 * Tests the RecorderFunctions function through AirHost with Robolectric shadows for MediaRecorder,
 * Camera, CamcorderProfile and VideoView. It reads the function object's mRecorder and mCamera
 * fields directly. CameraWithVideoSizes applies to every test, so the camera reports three video
 * sizes. UnstartableMediaRecorder is added only where a failing start is needed. The tests cover
 * AAC recording, the max-duration stop, a failing start, camera choice and the nearest size, video
 * recording with its preview overlay, playback overlays and a PNG snapshot.
 */
package hk.solravik.ane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderFunctionsTest.CameraWithVideoSizes.class)
public class RecorderFunctionsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final AirHost air = new AirHost();
	private Activity activity;
	private RecorderFunctions recorder;

	/** A camera that records video at 1920x1080, 960x720 and 1280x720. */
	@Implements(Camera.class)
	public static class CameraWithVideoSizes extends ShadowCamera {
		@Implementation
		@Override
		protected Camera.Parameters getParameters() {
			Camera.Parameters parameters = super.getParameters();
			// The sizes are set under the key from which Camera.Parameters reads its supported
			// video sizes.
			parameters.set("video-size-values", "1920x1080,960x720,1280x720");
			return parameters;
		}
	}

	/** A recorder whose start fails, and which, like Android's, refuses to stop unless recording. */
	@Implements(MediaRecorder.class)
	public static class UnstartableMediaRecorder extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void start() {
			throw new RuntimeException("start failed.");
		}

		@Implementation
		@Override
		protected void stop() {
			// Because start always throws, the state never reaches recording, so any stop call
			// throws, as a device's recorder would.
			if (getState() != STATE_RECORDING) {
				throw new IllegalStateException();
			}
			super.stop();
		}
	}

	@Before
	public void start() throws Exception {
		activity = AirHost.airActivity();
		air.start(ANEPluginsExtension.class.getName(), activity);
		recorder = (RecorderFunctions) air.functions.get("RecorderFunctions");
	}

	@After
	public void stop() {
		air.stop();
	}

	private FREObject call(String... args) throws Exception {
		return air.call("RecorderFunctions", args);
	}

	private ViewGroup stage() {
		// The stage is the FrameLayout that airActivity sets as the content view, and overlays are
		// added to it as children.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static Camera.CameraInfo facing(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		return info;
	}

	@Test
	public void aacRecordingRecordsToThePathUntilStopped() throws Exception {
		String path = folder.getRoot() + "/voice.m4a";
		// The arguments are channels, sampling rate, bit rate, output path and maximum seconds; 60
		// is expected to become a 60000 ms max duration.
		assertEquals("true", call("startAACRecord", "2", "44100", "128000", path, "60").toString());
		ShadowMediaRecorder shadow = shadowOf(recorder.mRecorder);
		assertEquals(path, shadow.getOutputPath());
		assertEquals(2, shadow.getAudioChannels());
		assertEquals(44100, shadow.getAudioSamplingRate());
		assertEquals(128000, shadow.getAudioEncodingBitRate());
		assertEquals(60000, shadow.getMaxDuration());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());

		// Stopping must release the recorder and clear the field.
		call("stopRecord");
		assertNull(recorder.mRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
	}

	@Test
	public void reachingTheMaxDurationStopsTheRecording() throws Exception {
		call("startAACRecord", "1", "8000", "12200", folder.getRoot() + "/voice.m4a", "1000");
		MediaRecorder mediaRecorder = recorder.mRecorder;
		// The max-duration info is fired by hand through the recorder's own listener. It must stop
		// and clear the recorder and report RECORD_CANCEL.
		shadowOf(mediaRecorder).getInfoListener().onInfo(mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertNull(recorder.mRecorder);
		assertArrayEquals(new String[] { "RECORD_CANCEL", "MAX_DURATION_REACHED" }, air.lastEvent());
	}

	@Test
	@Config(shadows = UnstartableMediaRecorder.class)
	public void aFailingRecorderIsCancelledWithTheReason() throws Exception {
		// With start failing, the call answers false, the cancel event carries the thrown message,
		// and no recorder is left behind.
		assertEquals("false", String.valueOf(call("startAACRecord", "1", "8000", "12200", folder.getRoot() + "/voice.m4a", "1000")));
		assertArrayEquals(new String[] { "RECORD_CANCEL", "Exception: start failed." }, air.lastEvent());
		assertNull(recorder.mRecorder);
	}

	@Test
	public void camerasAndTheNearestVideoSize() throws Exception {
		// Only camera 0, facing back, exists, so the front camera cannot be opened.
		ShadowCamera.addCameraInfo(0, facing(Camera.CameraInfo.CAMERA_FACING_BACK));
		// Until a camera is opened, the size query answers not init.
		assertEquals("not init", call("getNearSupportVideoSize", "1280", "720").getAsString());
		assertEquals("false", call("useFrontCam").toString());
		assertEquals("true", call("useBackCam").toString());
		assertEquals("1280,720", call("getNearSupportVideoSize", "1280", "720").getAsString());
		// 960x720 is 40 px narrower and 20 px taller than 1000x700. 1280x720 is 280 px wider, so
		// 960x720 is the nearest.
		assertEquals("960,720", call("getNearSupportVideoSize", "1000", "700").getAsString());

		Camera back = ReflectionHelpers.getField(recorder, "mCamera");
		// Opening the back camera again must release the camera opened before.
		assertEquals("true", call("useBackCam").toString());
		assertTrue(shadowOf(back).isReleased());
	}

	@Test
	public void videoRecordingShowsThePreviewAndRecordsAtTheChosenSize() throws Exception {
		ShadowCamera.addCameraInfo(0, facing(Camera.CameraInfo.CAMERA_FACING_BACK));
		// The 720p profile says 1920x1080, but the recording must use the 1280x720 chosen at init,
		// so the chosen size overrides the profile's.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
				ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_720P, 2, 2, 8000000, 30, 1920, 1080, 3, 96000, 44100, 1));

		call("videoRecorderInit", "1280", "720", "1080", "1920");
		FrameLayout overlay = (FrameLayout) stage().getChildAt(0);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) overlay.getLayoutParams();
		// The 1280x720 video scaled to the 1080 px width is 607.5 px high, expected as 608. It
		// sits at top margin 657 in the 1920 px height.
		assertEquals(Arrays.asList(1080, 608, 0, 657), Arrays.asList(lp.width, lp.height, lp.leftMargin, lp.topMargin));
		CameraPreview preview = (CameraPreview) overlay.getChildAt(0);
		// The preview must be registered as its holder's callback, so surface events restart the
		// preview.
		assertTrue(shadowOf(preview).getFakeSurfaceHolder().getCallbacks().contains(preview));

		String path = folder.getRoot() + "/clip.mp4";
		call("startVideoRecord", "30000", path);
		ShadowMediaRecorder shadow = shadowOf(recorder.mRecorder);
		Camera camera = shadow.getCamera();
		// The recorder must use the camera whose preview is running.
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(Arrays.asList(1280, 720), Arrays.asList(shadow.getVideoWidth(), shadow.getVideoHeight()));
		assertEquals(path, shadow.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());

		call("stopRecord");
		assertNull(recorder.mRecorder);
		call("videoRecorderClose");
		// Closing must remove the overlay and release the camera.
		assertEquals(0, stage().getChildCount());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void videoPlaybackOverlayIsRemovedWhenClosedOrComplete() throws Exception {
		// The arguments are path, x, y, width and height, which become the margins and size of the
		// overlay.
		call("playVideoPlayback", "/sdcard/clip.mp4", "10", "20", "300", "200");
		FrameLayout overlay = (FrameLayout) stage().getChildAt(0);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) overlay.getLayoutParams();
		assertEquals(Arrays.asList(300, 200, 10, 20), Arrays.asList(lp.width, lp.height, lp.leftMargin, lp.topMargin));
		ShadowVideoView video = shadowOf((VideoView) overlay.getChildAt(0));
		assertEquals("/sdcard/clip.mp4", video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		call("closeVideoPlayback");
		assertEquals(0, stage().getChildCount());

		call("playVideoPlayback", "/sdcard/clip.mp4", "10", "20", "300", "200");
		// Completion alone, with no close call, must also remove the overlay and send
		// VIDEO_PLAYBACK_COMPLETE.
		shadowOf((VideoView) ((FrameLayout) stage().getChildAt(0)).getChildAt(0)).getOnCompletionListener().onCompletion(null);
		assertEquals(0, stage().getChildCount());
		assertArrayEquals(new String[] { "VIDEO_PLAYBACK_COMPLETE", "" }, air.lastEvent());
	}

	@Test
	public void movieSnapshotByteArrayHoldsThePngOfTheFrame() throws Exception {
		String video = folder.newFile("clip.mp4").getAbsolutePath();
		AirHost.addVideoFrame(video);

		FREByteArray bytes = (FREByteArray) call("getMovieSnapshotByteArray", video);
		// The bytes can be read only between acquire and release. The first four bytes must begin
		// the PNG signature.
		bytes.acquire();
		ByteBuffer buffer = bytes.getBytes();
		byte[] head = new byte[4];
		buffer.get(head);
		bytes.release();
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head);
	}
}
