/*
 * FRE context for a native extension: it exposes four named functions to the runtime and runs a
 * content-picker flow. The static activityAction must hold one of the picker codes before
 * ForwardActivity calls onCreatePickerActivity, which launches ACTION_GET_CONTENT with that code
 * as the request code. The result comes back through onPickerActivityResult, which turns the
 * picked URI into a file path with RealPathUtil and dispatches GALLERY_SELECTED or GALLERY_CANCEL.
 * Dispatching resets activityAction to NO_ACTION and finishes the forwarding activity.
 */
package hk.solravik.ane;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import hk.solravik.RealPathUtil;

import java.util.HashMap;
import java.util.Map;

public class ANEPluginsContext extends FREContext {
  public static final int GALLERY_IMAGE = 0;
  public static final int GALLERY_VIDEO = 1;
  public static final int GALLERY_AUDIO = 2;
  public static final int BROWSE_FILE = 3;
  public static final int NO_ACTION = -1;

  /**
   * Shared picker mode that is also used as the request code. NO_ACTION means no picker is
   * pending. getFunctions resets it, and each dispatched result resets it again.
   */
  public static int activityAction;
  ForwardActivity _forwardActivity;

  @Override
  public void dispose() {
    ANEPluginsExtension.context = null;
  }

  /* (non-Javadoc)
   * @see com.adobe.fre.FREContext#getFunctions()
   */
  @Override
  public Map<String, FREFunction> getFunctions() {

    Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

    activityAction = NO_ACTION;

    functions.put("PluginFunctions", new PluginFunctions());
    functions.put("AudioPlayer", new AudioPlayer());
    functions.put("RecorderFunctions", new RecorderFunctions());
    functions.put("TTS", new TTS());

    return functions;
  }

  public void onCreatePickerActivity(ForwardActivity pickerActivity) {
    if(activityAction != NO_ACTION) {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      if (activityAction == GALLERY_IMAGE) {
        intent.setType("image/*");
      } else if (activityAction == GALLERY_VIDEO) {
        intent.setType("video/*");
      } else if (activityAction == GALLERY_AUDIO) {
        intent.setType("audio/*");
      } else if (activityAction == BROWSE_FILE) {
        intent.setType("*/*");
      }

      _forwardActivity = pickerActivity;
      _forwardActivity.startActivityForResult(intent, activityAction);
    }
  }

  public void onPickerActivityResult(int requestCode, int resultCode, Intent data) {
    // A result is ignored when its request code differs from the pending mode or when no picker
    // mode is set.
    if (requestCode == activityAction && (activityAction == GALLERY_IMAGE || activityAction == GALLERY_VIDEO || activityAction == GALLERY_AUDIO || activityAction == BROWSE_FILE)) {
      if (resultCode == Activity.RESULT_OK && data != null) {
        String str = RealPathUtil.getRealPathFromURI(activityAction, ANEPluginsExtension.context.getActivity().getApplicationContext(), data.getData());
        // An empty path, from a URI that cannot be resolved or a type RealPathUtil does not
        // handle, is treated as a cancel.
        if (str != null && str.compareTo("") != 0) {
          dispatchResultEvent("GALLERY_SELECTED", str);
          return;
        }
      }

      dispatchResultEvent("GALLERY_CANCEL", "");
    }
  }

  /**
   * Because the mode is reset first, a later duplicate result with the same request code no longer
   * passes the check in onPickerActivityResult.
   */
  private void dispatchResultEvent(String eventName, String message) {
    activityAction = NO_ACTION;

    if (_forwardActivity != null) {
      _forwardActivity.finish();
    }

    dispatchStatusEventAsync(eventName, message);
  }
}
