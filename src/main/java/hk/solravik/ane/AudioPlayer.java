/*
 * FRE function that drives one MediaPlayer through string commands passed as the first argument.
 * "init" releases any existing player, loads a source from packaged assets (paths starting with
 * "app:/") or from a file path, and prepares it synchronously. "play", "pause", "stop", "seek" and
 * "dispose" act on that player, and "getDuration" and "position" return milliseconds. The player
 * and the last calling context are kept in fields between calls. Commands sent before init, or
 * after dispose or a failed init, do nothing or return 0.
 */
package hk.solravik.ane;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer implements FREFunction {

    public MediaPlayer mPlayer = null;
    public FREContext gFREContext;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        // Stored so the completion listener, which fires later, can dispatch through the context
        // of the most recent call.
        gFREContext = context;

        try {
            String event = args[0].getAsString();
            if (event.compareTo("init") == 0) { // init and set source
                if (mPlayer != null) {
                    mPlayer.release();
                }
                mPlayer = new MediaPlayer();
                try {
                    String path = args[1].getAsString();

                    // For "app:/sounds/a.mp3" the asset "sounds/a.mp3" is opened. The start offset
                    // and length are passed because an asset descriptor covers only a region of
                    // the package file.
                    if (path.indexOf("app:/", 0) == 0) {
                        AssetFileDescriptor afd = context.getActivity().getApplicationContext().getAssets()
                                .openFd(path.substring(5));
                        mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                                afd.getLength());
                        afd.close();
                    } else {
                        FileInputStream fis = new FileInputStream(path);
                        mPlayer.setDataSource(fis.getFD());
                        fis.close();
                    }
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            gFREContext.dispatchStatusEventAsync("AUDIO_PLAY_COMPLETE", "");
                        }
                    });
                    // prepare blocks until the source is ready, so duration and playback can be
                    // used as soon as init returns.
                    mPlayer.prepare();

                } catch (IOException e) {
                    // On an I/O failure the player is released and dropped, and AUDIO_PLAY_ERROR
                    // carries the message. Later commands then do nothing until the next init.
                    mPlayer.release();
                    mPlayer = null;
                    gFREContext.dispatchStatusEventAsync("AUDIO_PLAY_ERROR", e.getMessage());
                }

            } else if (event.compareTo("play") == 0) { // play
                if (mPlayer != null) {
                    mPlayer.start();
                }
            } else if (event.compareTo("pause") == 0) { // pause
                if (mPlayer != null) {
                    mPlayer.pause();
                }
            } else if (event.compareTo("stop") == 0) { // stop
                if (mPlayer != null) {
                    mPlayer.stop();
                }
            } else if (event.compareTo("getDuration") == 0) { // duration in ms
                // Returns 0 instead of failing when no player exists. The same holds for the
                // position command.
                return FREObject.newObject(mPlayer != null ? mPlayer.getDuration() : 0);
            } else if (event.compareTo("position") == 0) { // position in ms
                return FREObject.newObject(mPlayer != null ? mPlayer.getCurrentPosition() : 0);
            } else if (event.compareTo("seek") == 0) { // seek
                if (mPlayer != null) {
                    // The second argument is the target position in milliseconds.
                    mPlayer.seekTo(args[1].getAsInt());
                }
            } else if (event.compareTo("dispose") == 0) { // release AudioPlayer
                if (mPlayer != null) {
                    // Playback is stopped before the player is released, and the field is cleared
                    // so later commands see no player.
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                }
            }

        } catch (Exception e) {
            // Any other failure, such as a missing argument or an illegal player state, is
            // reported with the exception's text.
            gFREContext.dispatchStatusEventAsync("AUDIO_PLAY_ERROR", e.toString());
        }

        // Every command other than getDuration and position returns null. This also happens when
        // an exception is caught above, which is reported as AUDIO_PLAY_ERROR.
        return null;

    }

}
