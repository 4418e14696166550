/*
 * Gives the AIR runtime one function, SystemMonPluginFunctions, and clears the static context
 * field on SystemMonPluginsExtension when the context is disposed.
 */
package hk.solravik.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class SystemMonPluginsContext extends FREContext {

	@Override
	public void dispose() {
		SystemMonPluginsExtension.context = null;
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("SystemMonPluginFunctions", new SystemMonPluginFunctions());
		return functions;
	}
}
