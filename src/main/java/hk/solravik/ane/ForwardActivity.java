package hk.solravik.ane;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Trampoline for the pickers: the context starts the picker from here and gets its result back.
 */
public class ForwardActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ANEPluginsExtension.context.onCreatePickerActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ANEPluginsExtension.context.onPickerActivityResult(requestCode, resultCode, data);
	}
}
