package hk.solravik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import hk.solravik.ane.ANEPluginsContext;

/**
 * Gallery Utils
 * 
 */
public class RealPathUtil {

	/**
	 * getRealPathFromURI
	 * 
	 * @param type
	 * @param context
	 * @param contentUri
	 * @return
	 */
	public static String getRealPathFromURI(int type, Context context, Uri contentUri) {

		// Each branch picks the MediaStore column, table and id filter for one picker type. Any
		// other type returns an empty path without querying.
		String proj = "";
		Uri baseUri;
		String selection;

		// The three media types and BROWSE_FILE can be resolved. A browsed file is looked up in
		// the MediaStore files table.
		if(type == ANEPluginsContext.GALLERY_IMAGE) {
			proj = MediaStore.Images.Media.DATA;
			baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			selection = MediaStore.Images.Media._ID + "=?";
		}else if(type == ANEPluginsContext.GALLERY_VIDEO) {
			proj = MediaStore.Video.Media.DATA;
			baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			selection = MediaStore.Video.Media._ID + "=?";
		}else if(type == ANEPluginsContext.GALLERY_AUDIO) {
			proj = MediaStore.Audio.Media.DATA;
			baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			selection = MediaStore.Audio.Media._ID + "=?";
		}else if(type == ANEPluginsContext.BROWSE_FILE) {
			proj = MediaStore.Files.FileColumns.DATA;
			baseUri = MediaStore.Files.getContentUri("external");
			selection = MediaStore.Files.FileColumns._ID + "=?";
		}else{
            return "";
        }

		//define which version to check that proper loader
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return RealPathUtil.getRealPathFromURI_BelowAPI11(proj, context, contentUri);
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return RealPathUtil.getRealPathFromURI_API11to18(proj, context, contentUri);
		else 
			return RealPathUtil.getRealPathFromURI_API19(proj, baseUri, selection,context,contentUri);
	}

	/**
	 * get real path on api 19 and above
	 * 
	 * @param proj
	 * @param context
	 * @param contentUri
	 * @return
	 */
	@SuppressLint("NewApi")
	public static String getRealPathFromURI_API19(String proj, Uri baseUri, String selection, Context context, Uri contentUri){
		// Returns an empty string when the URI is null, the provider returns no cursor, or no row
		// matches.
		String result = "";
		if (contentUri != null) {
			Cursor cursor = null;
			// An encoded colon ("%3A") marks a document-provider URI whose id looks like
			// "image:42". The part after the colon, 42, is looked up by _ID in the media table.
			// Other URIs are queried directly.
			if(contentUri.toString().indexOf("%3A") >=0){
				String wholeID = DocumentsContract.getDocumentId(contentUri);
				String id = wholeID.split(":")[1];
				cursor = context.getContentResolver().query(baseUri, new String[] { proj }, selection, new String[]{ id }, null); 
			} else {
				cursor = context.getContentResolver().query(contentUri, new String[] { proj }, null, null, null);
			}
			if (cursor != null) {
				// Only the first row is read.
				if(cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(proj));
				}

				cursor.close();
			}
		}
		return result;
	}

	/**
	 * get real path on api11 to 18
	 * 
	 * @param proj
	 * @param context
	 * @param contentUri
	 * @return
	 */
	@SuppressLint("NewApi")
	public static String getRealPathFromURI_API11to18(String proj, Context context, Uri contentUri) {
		String result = "";
		if (contentUri != null) {
			// loadInBackground is called directly, so the query runs synchronously on the calling
			// thread.
			CursorLoader cursorLoader = new CursorLoader(context, contentUri, new String[] { proj }, null, null, null);
			Cursor cursor = cursorLoader.loadInBackground();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndexOrThrow(proj));
				}	
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * get real path on api before 11
	 * 
	 * @param proj
	 * @param context
	 * @param contentUri
	 * @return
	 */
	public static String getRealPathFromURI_BelowAPI11(String proj, Context context, Uri contentUri) {
		String result = "";
		if (contentUri != null) {
			// A plain resolver query is used because CursorLoader is not available before API 11.
			Cursor cursor = context.getContentResolver().query(contentUri, new String[] { proj }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndexOrThrow(proj));
				}	
				cursor.close();
			}
		}
		return result;
	}
}
