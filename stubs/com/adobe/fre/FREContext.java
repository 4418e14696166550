// Stand-in for the AIR runtime's Java API (com.adobe.fre): AIR is a host program that no registry serves.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An extension context. The host hands it the Activity and reads back the status events, each as
 * {code, level}, in the order they were dispatched.
 */
public abstract class FREContext {
	private Activity activity;
	private final List<String[]> statusEvents = Collections.synchronizedList(new ArrayList<String[]>());

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void dispatchStatusEventAsync(String code, String level) {
		statusEvents.add(new String[] { code, level });
	}

	public List<String[]> getStatusEvents() {
		return statusEvents;
	}
}
