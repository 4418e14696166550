/*
 * Drives Android text-to-speech for the extension host: args[0] names the command. init builds the
 * engine asynchronously and, once it reports success, attaches a listener that turns utterance
 * start, done and error into status events. Every other command acts on the engine from the last
 * init and does nothing while none exists. Exceptions are swallowed, so failures show only as a
 * null result.
 */
package hk.solravik.ane;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Locale;

public class TTS implements FREFunction
{
	public FREContext gFREContext;
	public TextToSpeech tts;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// Replaced on each call, so the progress listener dispatches through the most recent
		// context.
		gFREContext = context;

		FREObject returnObj = null;
		try {

			String managerType = args[0].getAsString();
			if(managerType.compareTo("init") == 0) {
				
				// The engine initializes asynchronously, and progress events are wired up only if
				// init succeeds. The last argument selects the engine package. An engine from an
				// earlier init is shut down first.
				if (tts != null) {
					tts.shutdown();
				}
				tts = new TextToSpeech(gFREContext.getActivity(), new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status == TextToSpeech.SUCCESS) {
	            			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
	                            @Override
	                            public void onStart(String utteranceId) {
	                            	gFREContext.dispatchStatusEventAsync("TTS_START_SPEECH", "START");
	                            }

	                            @Override
	                            public void onDone(String utteranceId) {
	                            	gFREContext.dispatchStatusEventAsync("TTS_FINISH", "");
	                            }

	                            @Override
	                            public void onError(String utteranceId) {
	                            	gFREContext.dispatchStatusEventAsync("TTS_CANCEL", "ERROR");
	                            }
	                        });
						}
					}
				}, "com.google.android.tts");
			}

			// init falls through here too but matches no command name below.
			if(tts != null)
			{
				if(managerType.compareTo("play") == 0) {
					HashMap<String, String> hmap = new HashMap<String, String>();
		            // With this speak overload, the progress listener is called back only for
		            // utterances that carry an utterance id.
		            hmap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
		           
		            // QUEUE_FLUSH drops anything still queued or speaking before the new text.
		            tts.speak(args[1].getAsString(), TextToSpeech.QUEUE_FLUSH, hmap);
				}
				else if(managerType.compareTo("stop") == 0)
				{
					tts.stop();
					// The cancel event is dispatched here directly, in addition to anything the
					// engine reports.
					gFREContext.dispatchStatusEventAsync("TTS_CANCEL", "STOP");
				}
				else if(managerType.compareTo("setPitch") == 0)
				{
					tts.setPitch((float)args[1].getAsDouble());
				}
				else if(managerType.compareTo("setSpeechRate") == 0)
				{
					tts.setSpeechRate((float)args[1].getAsDouble());
				}
				else if(managerType.compareTo("setLanguage") == 0)
				{
					// The whole argument is the language, such as "en"; the int result is a code
					// such as LANG_AVAILABLE (0) or LANG_NOT_SUPPORTED (-2).
					int result = tts.setLanguage(new Locale(args[1].getAsString()));
					returnObj = FREObject.newObject(result);
				}
				else if(managerType.compareTo("isLanguageAvaible") == 0)
				{
					int result = tts.isLanguageAvailable(new Locale(args[1].getAsString()));

					returnObj = FREObject.newObject(result);
				}
				else if(managerType.compareTo("installTTSData") == 0)
				{
					Intent installTTSIntent = new Intent();
					installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					gFREContext.getActivity().startActivity(installTTSIntent);
				}
				else if(managerType.compareTo("isSpeaking") == 0) 
				{
					boolean result = tts.isSpeaking();
					returnObj = FREObject.newObject(result);
				}
			}
		}
		catch(Exception e) { }

		// Null for commands without a result, before init, or after an exception.
		return returnObj;
	}
}
