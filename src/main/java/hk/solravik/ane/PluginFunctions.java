/*
 * Handles one native-extension call, chosen by the string in args[0], covering device queries,
 * install and gallery intents, keyboard height, video thumbnails and APK entry timestamps. Each
 * branch reads its extra arguments from args[1] onward and wraps its result in an FREObject.
 * Branches that only start an activity fall through to the final null. The four gallery and browse
 * codes write the static ANEPluginsContext.activityAction (0 to 3) before starting
 * ForwardActivity, so the value is in place when that activity starts. An unknown code returns
 * null, and so does any exception, because the outer catch swallows it.
 */
package hk.solravik.ane;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import hk.solravik.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginFunctions implements FREFunction {
	/**
	 * Overwritten on every call; havePermission reads it, so it only works after call has run at
	 * least once.
	 */
	public FREContext gFREContext;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		this.gFREContext = context;
		// The application context, not the activity, serves the Utils lookups and builds the
		// ForwardActivity intents; starting an activity still goes through context.getActivity().
		Context activity = context.getActivity().getApplicationContext();

		try {
			// Codes must match exactly, case included, since compareTo returns 0 only for equal
			// strings.
			String code = args[0].getAsString();
			if (code.compareTo("getDeviceProperties") == 0) {
				return FREObject.newObject(Utils.getDeviceProperties(args[1]
						.getAsString()));

			} else if (code.compareTo("getAndroidID") == 0) {
				return FREObject.newObject(Utils.getAndroidID(activity));

			} else if (code.compareTo("getCurrentSSID") == 0) {
				return FREObject.newObject(Utils.getCurrentSSID(activity));


			} else if (code.compareTo("getIMEI") == 0) {
				return FREObject.newObject(Utils.getIMEI(activity));
			} else if (code.compareTo("getWifiMAC") == 0) {
				return FREObject.newObject(Utils.getWifiMAC(activity));

			} else if (code.compareTo("isWifiConnected") == 0) {
				return FREObject.newObject(Utils.isWifiConnected(activity));
				
			} else if (code.compareTo("getNetworkConnectionType") == 0) {
				return FREObject.newObject(Utils.getNetworkConnectionType(activity));
				
			} else if (code.compareTo("getDownloadPath") == 0) {
				return FREObject.newObject(Utils.getDownloadPath());

			} else if (code.compareTo("installApp") == 0) {
				File file = new File(args[1].getAsString());
				Uri uri = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setData(uri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				intent.setClassName("com.android.packageinstaller",
				 "com.android.packageinstaller.PackageInstallerActivity");

				context.getActivity().startActivity(intent);
			} else if (code.compareTo("getKeyboardHeight") == 0) {
				// The part of the root view hidden below the visible frame is taken as the keyboard height
				Rect r = new Rect();
				View rootview = context.getActivity().getWindow()
						.getDecorView();
				rootview.getWindowVisibleDisplayFrame(r);
				// Example: a root view 1920 tall with a visible frame bottom of 1200 gives 720.
				// With no keyboard the result is whatever lies below the visible frame, often 0.
				int heightNumber = rootview.getRootView().getHeight()
						- r.bottom;
				try {
					return FREObject.newObject(heightNumber);
				} catch (IllegalStateException | FREWrongThreadException e) {
					return null;
				}

			} else if (code.compareTo("getLocalIP") == 0) {
				return FREObject.newObject(Utils.getLocalIP(true));

			} else if (code.compareTo("GALLERY_IMAGE") == 0) {
				// Because the field is static, a second pick request before ForwardActivity reads
				// it replaces the mode.
				ANEPluginsContext.activityAction = 0;
				Intent i = new Intent(activity, ForwardActivity.class);
				context.getActivity().startActivity(i);

			} else if (code.compareTo("GALLERY_VIDEO") == 0) {
				ANEPluginsContext.activityAction = 1;
				Intent i = new Intent(activity, ForwardActivity.class);
				context.getActivity().startActivity(i);

			} else if (code.compareTo("GALLERY_AUDIO") == 0) {
				ANEPluginsContext.activityAction = 2;

				Intent i = new Intent(activity, ForwardActivity.class);
				context.getActivity().startActivity(i);

			} else if (code.compareTo("BROWSE_FILE") == 0) {
				ANEPluginsContext.activityAction = 3;
				Intent i = new Intent(activity, ForwardActivity.class);
				context.getActivity().startActivity(i);

			} else if (code.compareTo("getMovieSnapshot") == 0) {
				String fPath, pPath;
				pPath = args[1].getAsString();
				fPath = args[2].getAsString(); 
				
				// args[1] is the source video and args[2] the JPEG written at quality 90.
				// createVideoThumbnail returns null when no frame can be taken; compress then
				// throws, and the catch turns that into "fail".
				Bitmap thumb = ThumbnailUtils.createVideoThumbnail(pPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
				File thumbFile = new File(fPath);

				try {
					FileOutputStream out = new FileOutputStream(thumbFile);
					thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					return  FREObject.newObject("success");

				} catch (Exception e) {
					e.printStackTrace();
				}
				return  FREObject.newObject("fail");
	

			} else if (code.compareTo("getAssetsModifyDate") == 0) {
				ApplicationInfo ai;
				ai = activity.getPackageManager().getApplicationInfo(
						activity.getPackageName(), 0);
				// Opens the installed APK as a zip. args[1] is an entry path inside it. A missing
				// entry makes ze null, and the outer catch turns the resulting exception into a
				// null result. The finally closes the zip on every path, including after the
				// return value is built.
				ZipFile zf = new ZipFile(ai.sourceDir);
				try {
					ZipEntry ze = zf.getEntry(args[1].getAsString());
					// Uses the device's default time zone and locale, with minute precision.
					SimpleDateFormat sdF = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					long time = ze.getTime();

					return  FREObject.newObject(sdF.format(new Date(time)));
				} finally {
					zf.close();
				}
			}

		} catch (Exception e) {

		}

		return null;
	}

	/**
	 * Checks against the application context taken from gFREContext, so a call must have set that
	 * field first.
	 */
	private boolean havePermission(String permission) {
		Context activity = gFREContext.getActivity()
				.getApplicationContext();
		return activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
