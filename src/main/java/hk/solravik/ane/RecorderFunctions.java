/*
 * Runs microphone and camera recording and inline video playback for the native-extension caller,
 * chosen by the string in args[0]. State lives in fields across calls: setCameraType opens
 * mCamera, startAACRecord or startVideoRecord creates mRecorder, and stopRecord tears it down. The
 * layout field holds the camera preview overlay or the playback overlay, whichever was created
 * last. Video recording expects the order videoRecorderInit (which picks videoWidth and
 * videoHeight and adds the preview), then startVideoRecord, stopRecord and videoRecorderClose.
 * Recorder failures reach the caller as RECORD_CANCEL status events, besides the boolean from the
 * start calls.
 */
package hk.solravik.ane;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class RecorderFunctions implements FREFunction
{
	/**
	 * Set on every call. The recorder and playback listeners dispatch their events through it
	 * later, so they use whichever context the latest call stored.
	 */
	public FREContext gFREContext;
	protected VideoView videoView;
	protected FrameLayout layout;
	protected CameraPreview cp;
	/**
	 * videoWidth and videoHeight hold the supported size picked by videoRecorderInit;
	 * startVideoRecord copies them into the profile, and they stay 0 until init runs.
	 */
	protected int videoWidth;
	protected int videoHeight;
	public File outFile;
	/**
	 * Null when no recording is active; stopRecord sets it back to null after releasing it.
	 */
	public MediaRecorder mRecorder = null;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		this.gFREContext=context;
		
		try
		{
			// Codes that only act (init, start video, stop, close, playback) reach the final null,
			// as do unknown codes and any exception caught below.
			String code=args[0].getAsString ();
			
			if (code.compareTo("startAACRecord") == 0)
			{				
				// Audio only
				return FREObject.newObject(startAACRecord(args[1].getAsInt(),
											  args[2].getAsInt(),
											  args[3].getAsInt(),
											  args[4].getAsString(),
											  args[5].getAsInt()));
			}
			else if (code.compareTo("videoRecorderInit") == 0)
			{				
				videoRecorderInit(args[1].getAsInt(),
							      args[2].getAsInt(),
							      args[3].getAsInt(),
							      args[4].getAsInt());

			}
			else if (code.compareTo("startVideoRecord") == 0)
			{				
				startVideoRecord(args[1].getAsInt(), args[2].getAsString());
				
			}	
			else if (code.compareTo("stopRecord") == 0)
			{				
				stopRecord();
			}
			else if (code.compareTo("videoRecorderClose") == 0)
			{				
				videoRecorderClose();
				
			}				
			else if (code.compareTo("useFrontCam") == 0)
			{				
				return FREObject.newObject(setCameraType(Camera.CameraInfo.CAMERA_FACING_FRONT));
			}	
			else if (code.compareTo("useBackCam") == 0)
			{				
				return FREObject.newObject(setCameraType(Camera.CameraInfo.CAMERA_FACING_BACK));
			}	
			else if (code.compareTo("getNearSupportVideoSize") == 0)
			{
				return FREObject.newObject(getNearSupportVideoSize(args[1].getAsInt(), args[2].getAsInt()));
			}	
			else if (code.compareTo("playVideoPlayback") == 0)
			{				
				playVideoPlayback(args[1].getAsString(),
							      args[2].getAsInt(),
							      args[3].getAsInt(),
							      args[4].getAsInt(),
							      args[5].getAsInt());
			}	
			else if (code.compareTo("closeVideoPlayback") == 0)
			{				
				closeVideoPlayback();
			}
			else if (code.compareTo("getMovieSnapshotByteArray") == 0)
			{				
				return getMovieSnapshotByteArray(args[1].getAsString());
			}					
		}
		catch(Exception e)
		{
		}		
		return null;
	}
	
	/**
	 * MediaRecorder requires this order: source, then output format, then encoder and output file,
	 * then prepare, then start. A step out of order throws IllegalStateException, which is caught
	 * below. For example, seconds = 30 becomes a 30000 ms limit.
	 */
	public boolean startAACRecord(int channel, int samplingRate, int encodeRate, String filePath, int seconds)
	{	
		try
		{
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setAudioChannels(channel);
			mRecorder.setAudioSamplingRate(samplingRate);
			mRecorder.setAudioEncodingBitRate(encodeRate);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setOutputFile(filePath);
			mRecorder.setMaxDuration(seconds * 1000);
			// Reaching this 50,000,000-byte cap raises the MAX_FILESIZE_REACHED info code that the
			// info listener below handles.
			mRecorder.setMaxFileSize(50000000);
			mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener(){				
				@Override
				public void onError(MediaRecorder mr, int what, int extra){
					// The recorder is released before the event goes out, so a new recording can
					// start once the caller hears RECORD_CANCEL.
					stopRecord();
					gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "error");
				}	
			});
			mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {				
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {

					// Each recognised info code stops the recording and reports the reason as the
					// event level; any other info code is ignored and recording goes on.
					if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
						stopRecord();
						gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "MAX_DURATION_REACHED");
					}
					else if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED){
						stopRecord();
						gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "MAX_FILESIZE_REACHED");
					}
					else if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN){
						stopRecord();
						gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "UNKNOW");
					}						
				}
			});
			mRecorder.prepare();
			mRecorder.start(); 
			
			return true;
		}
		catch (IllegalStateException e)
		{
			// Every failure path releases the recorder and reports the exception text, then falls
			// through to return false.
			stopRecord();
			gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "StateException: " + e.getMessage());
		} 
		catch (IOException e)
		{
			stopRecord();
			gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "IOException: " + e.getMessage());
		}
		catch (Exception e)
		{
			stopRecord();
			gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "Exception: " + e.getMessage());
		}
		
		return false;
	}
	
	public void stopRecord()
	{
		// Does nothing when no recorder exists, so repeated calls from listeners and catch blocks
		// have no further effect.
		if (mRecorder != null)
		{
			try
			{
				mRecorder.stop();
			}
			catch (RuntimeException e)
			{
				// stop throws when the recorder never started, as when prepare or start fails. The
				// recorder is still released, and the caller still sends RECORD_CANCEL.
			}
			// reset then release frees the native recorder. Nulling the field lets the next start
			// create a fresh instance.
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
		}
	}
	
	/**
	 * The single camera held across calls, shared by the preview, getNearSupportVideoSize and
	 * startVideoRecord.
	 */
	private Camera mCamera;	
		
	/**
	 * Opens the first camera whose facing matches. Returns false, with mCamera left null, when
	 * none does. A camera already open here is released first. Camera.open throws if the camera
	 * is held elsewhere, which the call surfaces as null.
	 */
	public boolean setCameraType(int camTypeInput)
	{		
		if (mCamera != null)
		{
			mCamera.release();
		}
		mCamera = null;
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) 
		{			
			android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
			Camera.getCameraInfo(i, info);				
			if (info.facing == camTypeInput) 
			{
				mCamera = Camera.open(i);				
				return true;
			}			
		}			
		return false;
	}		
	
	/**
	 * Picks the supported video size closest in height, breaking ties by width. Example: a request
	 * of 1280x720 against 1920x1080, 1280x720 and 960x720 moves from a difference of 360 to 0 at
	 * 1280x720. The 960x720 tie loses because its width is further off, so the result is
	 * "1280,720". Without an open camera it returns "not init".
	 */
	public String getNearSupportVideoSize(int width, int height)
	{
		if (mCamera != null)
		{
			List<Camera.Size> supVidSizeList = mCamera.getParameters().getSupportedVideoSizes();
			Camera.Size videoSize = supVidSizeList.get(0);

			int diff = Math.abs (height - videoSize.height);
			
			for (int i = 1; i < supVidSizeList.size(); i++)
			{
				Camera.Size rSize = supVidSizeList.get(i);
				int diff2 = Math.abs (height - rSize.height);
				if (diff > diff2)
				{
					videoSize = rSize;
					diff = diff2;
				}
				else if (diff == diff2)
				{
					if (Math.abs (width - videoSize.width) > Math.abs(width - rSize.width))
					{
						videoSize = rSize;
					}
				}
			}

			return videoSize.width + "," + videoSize.height;
		}
		
		return "not init";
	}	
	
	public void videoRecorderInit(int vidW, int vidH, int w, int h)
	{
		try
		{	
			Log.d("myApp", vidW + ","+ vidH + ","+ w + ","+ h);
			final Activity nativeActivity = this.gFREContext.getActivity();
			// Keeps the screen awake while previewing; videoRecorderClose clears the flag.
			nativeActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			if (mCamera == null)
			{
				// Defaults to the back camera when none was chosen. If none opens, mCamera stays
				// null, the next line throws, and the catch only logs.
				setCameraType(Camera.CameraInfo.CAMERA_FACING_BACK);
			}
			
			// Same nearest-height, then nearest-width choice as getNearSupportVideoSize, made
			// against vidW and vidH.
			List<Camera.Size> supVidSizeList = mCamera.getParameters().getSupportedVideoSizes();
			Camera.Size videoSize = supVidSizeList.get(0);

			int diff = Math.abs (vidH - videoSize.height);
			
			for (int i = 1; i < supVidSizeList.size(); i++)
			{
				Camera.Size rSize = supVidSizeList.get(i);
				int diff2 = Math.abs (vidH - rSize.height);
				if (diff > diff2)
				{
					videoSize = rSize;
					diff = diff2;
				}
				else if (diff == diff2)
				{
					if (Math.abs (vidW - videoSize.width) > Math.abs(vidW - rSize.width))
					{
						videoSize = rSize;
					}
				}
			}			
			
			videoWidth = videoSize.width;
			videoHeight = videoSize.height;
			
			//scale down if necessary...
			double x = 0,y = 0, _width, _height;
			// Fits the video aspect inside w by h and centres it. Example: 1280x720 (ratio about
			// 1.778) into 1080x1920 (0.5625) takes the first branch. That gives a width of 1080, a
			// height of ceil(607.5) = 608 and a top margin of ceil(656.25) = 657.
			double srcRatio = (double)videoSize.width / (double)videoSize.height;
			double destRatio = (double)w / (double)h;
			
			if (srcRatio > destRatio)
			{
				_width = w;
				_height = Math.ceil(_width / srcRatio);
				y = Math.ceil((h - _width / srcRatio) / 2);
			}
			else
			{
				_height = h;
				_width = Math.ceil(_height * srcRatio);
				x = Math.ceil((w - _height * srcRatio) / 2);
			}		
			
			// Replaces any layout reference left by playback; only this new layout is removed by
			// videoRecorderClose.
			layout = new FrameLayout(nativeActivity);
        	layout.setClickable(false);
        	        	
        	cp = new CameraPreview(nativeActivity, mCamera);  
        	cp.setZOrderOnTop(true);
        	layout.addView(cp);    
        			
        	cp.refreshCamera(mCamera, videoSize.width, videoSize.height); 
        	FrameLayout.LayoutParams lp_cp = new FrameLayout.LayoutParams((int)_width, (int)_height);
    		lp_cp.gravity = Gravity.TOP | Gravity.LEFT;
    		lp_cp.setMargins((int)x, (int)y, 0, 0);
    		// The overlay goes on the first child of the content view, placed by top-left margins
    		// rather than by centring gravity.
    		ViewGroup rootView = (ViewGroup)((ViewGroup)nativeActivity.findViewById(android.R.id.content)).getChildAt(0);								
        	rootView.addView(layout, lp_cp);
		}
		catch(Exception e)
		{
			Log.d("myApp", e.getMessage());
		}
	}	
	

	
	/**
	 * Releases the camera, so mCamera is null afterwards and the next init opens the back camera
	 * again unless setCameraType runs first.
	 */
	public void videoRecorderClose()
	{
		cp.getHolder().removeCallback(cp);
		
		if (mCamera != null)
		{
			try
			{
				mCamera.stopPreview();
				// The preview callback is cleared before release so nothing is delivered to a
				// released camera.
				mCamera.setPreviewCallback(null);
				mCamera.release();
				mCamera = null;	
				layout.removeView(cp);
			}
			catch(Exception e)
			{
				Log.d("myApp", e.getMessage());
			}
		}
		
		final Activity nativeActivity = this.gFREContext.getActivity();
		// Reverses the keep-screen-on flag set in videoRecorderInit.
		nativeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ViewGroup rootView = (ViewGroup)((ViewGroup)nativeActivity.findViewById(android.R.id.content)).getChildAt(0);				        	
		rootView.removeView(layout);
				
    	layout = null;		
    	cp = null;
	}	
	
	/**
	 * A null thumbnail makes compress throw outside the try; call's catch then returns null. The
	 * PNG format ignores the quality value.
	 */
	public FREObject getMovieSnapshotByteArray(String filePath)
	{
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
		ByteArrayOutputStream os = new ByteArrayOutputStream();  
		thumb.compress(Bitmap.CompressFormat.PNG, 100, os);		
		
		FREByteArray fbytearr;
		byte[] b = os.toByteArray();		
		try
		{
			fbytearr = FREByteArray.newByteArray();
	        // The length is set before acquire so the buffer returned by getBytes can hold every
	        // byte. release must follow acquire before the runtime uses the array again.
	        fbytearr.setProperty("length", FREObject.newObject(b.length));
	        fbytearr.acquire();
	        ByteBuffer bf = fbytearr.getBytes();
			bf.put(b);
			fbytearr.release();
			return fbytearr;
		} catch (Exception e) {	
			e.printStackTrace ();		
		}		
		
		return null;
	}
	
	/**
	 * Places a video overlay at margins x, y with size w by h. On completion it removes itself and
	 * then sends VIDEO_PLAYBACK_COMPLETE.
	 */
	public void playVideoPlayback(String filePath, int x, int y, int w, int h)
	{
		
		try
		{	
			final Activity nativeActivity = this.gFREContext.getActivity();
		
			layout = new FrameLayout(nativeActivity);
        	layout.setClickable(false);
        	        	        	
        	videoView = new VideoView(nativeActivity);
        	videoView.setZOrderOnTop(true);      
        	videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                	closeVideoPlayback();
                	gFREContext.dispatchStatusEventAsync("VIDEO_PLAYBACK_COMPLETE", "");
                }
            });        
        	layout.addView(videoView);        	
        
        	FrameLayout.LayoutParams lp_cp = new FrameLayout.LayoutParams(w, h);
    		lp_cp.gravity = Gravity.TOP | Gravity.LEFT;
    		lp_cp.setMargins(x, y, 0, 0);
    		ViewGroup rootView = (ViewGroup)((ViewGroup)nativeActivity.findViewById(android.R.id.content)).getChildAt(0);
        	rootView.addView(layout, lp_cp); 	
        	
        	videoView.setVideoPath(filePath);
    		videoView.start();						
		}
		catch(Exception e)
		{
			Log.d("myApp", e.getMessage());
		}
	}
	
	public void closeVideoPlayback()
	{
		// The guard makes a second close, such as one from the completion listener after a manual
		// close, do nothing.
		if (videoView != null)
		{				
			videoView.stopPlayback(); 	
			layout.removeView(videoView);
			ViewGroup rootView = (ViewGroup)((ViewGroup)this.gFREContext.getActivity().findViewById(android.R.id.content)).getChildAt(0);				        	
			rootView.removeView(layout);			
			layout = null;
			videoView = null;	
		}		
	}
	
	/**
	 * Needs an open camera from setCameraType or videoRecorderInit. unlock must come before
	 * setCamera to hand the camera to the recorder. The sources must be set before setProfile. The
	 * 720p profile serves as a template whose frame size is replaced by the size init chose.
	 */
	public boolean startVideoRecord(int maxCaptureTime, String filePath)
	{
		mRecorder = new MediaRecorder();
		
		mCamera.unlock();
		mRecorder.setCamera(mCamera);			
		
		mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		
		CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
		profile.videoFrameWidth = videoWidth;
		profile.videoFrameHeight = videoHeight;   	    	
		mRecorder.setProfile(profile);				 
 
		mRecorder.setOutputFile(filePath); 
		// The same 50,000,000-byte size cap as the audio path; maxCaptureTime is in milliseconds.
		mRecorder.setMaxDuration(maxCaptureTime); // Set max duration 
		mRecorder.setMaxFileSize(50000000);
		
		return mediaRecorderErrorHandle();
	}
	
	/**
	 * Installs the same error and info handling as the audio path, then prepares and starts. It
	 * returns true on success, or releases the recorder, sends RECORD_CANCEL with the exception
	 * text and returns false.
	 */
	protected boolean mediaRecorderErrorHandle()
	{		
		try
		{
			mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener(){				
				@Override
				public void onError(MediaRecorder mr, int what, int extra){
					stopRecord();
					gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "error");
				}
			});
			mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {				
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {

 
            		if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
            			stopRecord();
            			gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "MAX_DURATION_REACHED");
					}
					else if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED){
						stopRecord();
						gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "MAX_FILESIZE_REACHED");
					}
					else if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN){
						stopRecord();
						gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "UNKNOW");
					}	
                }
            });
			mRecorder.prepare();	
			mRecorder.start();
			
			return true;
		}
		catch (IllegalStateException e)
		{
			stopRecord();
			gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "StateException: " + e.getMessage());
		} 
		catch (IOException e)
		{
			stopRecord();
			gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "IOException: " + e.getMessage());
		}
		catch (Exception e)
		{
			stopRecord();
			gFREContext.dispatchStatusEventAsync("RECORD_CANCEL", "Exception: " + e.getMessage());
		}
		
		return false;
	}
}
