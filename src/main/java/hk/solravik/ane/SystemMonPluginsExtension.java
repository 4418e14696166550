/*
 * Creates a new context on each createContext call, keeping the latest in a static field that
 * dispose clears.
 */
package hk.solravik.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class SystemMonPluginsExtension implements FREExtension {
	public static SystemMonPluginsContext context; 
	@Override
	public FREContext createContext(String contextType) {
		context = new SystemMonPluginsContext();
		return context;
	}

	@Override
	public void dispose() {
		context = null;
	}

	@Override
	public void initialize() {
	}

}
