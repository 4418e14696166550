package hk.solravik.ane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.FrameLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.List;
import java.util.Map;

/**
 * The AIR runtime's part, under Robolectric: creates an extension and its context, hands the
 * context the Activity, and calls its functions by name. Run it with
 * mvn -q test -Dtest=AirHost -Dext=EXTENSION_CLASS -Dcall="FUNCTION ACTION ARGS..."
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost {
	FREExtension extension;
	FREContext context;
	Map<String, FREFunction> functions;

	/** AIR's own Activity, whose content view is AIR's stage. */
	static Activity airActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(new FrameLayout(activity));
		return activity;
	}

	/** The media framework reads the video at this path as 64x48, 2 s long, with a frame at 1 s. */
	static void addVideoFrame(String video) {
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(video, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
	}

	FREContext start(String extensionClass, Activity activity) throws Exception {
		extension = (FREExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
		extension.initialize();
		context = extension.createContext("");
		context.setActivity(activity);
		functions = context.getFunctions();
		return context;
	}

	/** Whole numbers go as int, other numbers as double, the rest as strings. */
	FREObject call(String function, String... args) throws Exception {
		FREObject[] values = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = toObject(args[i]);
		}
		FREObject result = functions.get(function).call(context, values);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private static FREObject toObject(String arg) throws Exception {
		try {
			return FREObject.newObject(Integer.parseInt(arg));
		} catch (NumberFormatException notInt) {
			try {
				return FREObject.newObject(Double.parseDouble(arg));
			} catch (NumberFormatException notNumber) {
				return FREObject.newObject(arg);
			}
		}
	}

	List<String[]> events() {
		shadowOf(Looper.getMainLooper()).idle();
		return context.getStatusEvents();
	}

	String[] lastEvent() {
		List<String[]> events = events();
		return events.get(events.size() - 1);
	}

	void stop() {
		context.dispose();
		extension.dispose();
	}

	@Test
	public void run() throws Exception {
		start(System.getProperty("ext"), airActivity());
		String[] call = System.getProperty("call").trim().split("\\s+");
		String[] args = new String[call.length - 1];
		System.arraycopy(call, 1, args, 0, args.length);
		System.out.println("returned: " + call(call[0], args));
		for (String[] event : events()) {
			System.out.println("event: " + event[0] + " " + event[1]);
		}
		stop();
	}
}
