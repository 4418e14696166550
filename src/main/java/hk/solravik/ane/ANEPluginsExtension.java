/*
 * Extension entry point that creates the FRE context and keeps the latest one in a static field,
 * which dispose clears.
 */
package hk.solravik.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ANEPluginsExtension implements FREExtension {

	public static ANEPluginsContext context;
	
	@Override
	public FREContext createContext(String arg0){
		return context = new ANEPluginsContext();
	}	
	
	@Override
	public void dispose(){
		context = null;
	}

	@Override
	public void initialize() {
		
	}
}
