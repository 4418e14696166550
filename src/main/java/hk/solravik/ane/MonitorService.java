/*
 * Background service that records timestamped device events in a JSON array and hands the batch to
 * SystemMonPluginFunctions on request. Each start runs a one-second timer that logs screen on/off
 * transitions and registers a phone-state receiver that logs call states. Sending what=0 to the
 * static mServiceHandler forwards the array as a string to the main handler and starts a fresh
 * array. Any other what only clears the array. On destroy the service cancels the timer,
 * unregisters the receiver and broadcasts an intent with its own action.
 */
package hk.solravik.ane;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.Display;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class MonitorService extends Service
{
    public static Handler mServiceHandler = null;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Pending events. Each entry is a two-element array holding the event name and unix seconds.
     */
    protected JSONArray eventList;
    /**
     * Last sampled screen state, 1 for on and 0 for off. It starts at 0, so a screen that is on at
     * the first tick is logged as "screen on", while an off screen is not logged.
     */
    private int lastStatus;
    private BroadcastReceiver callHandler;

    public MonitorService(Context applicationContext) {
    }

    public MonitorService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate()
    {
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        eventList = new JSONArray();

        startTimer();

        // Created on the thread running onStartCommand, so messages are handled on that thread's
        // looper. Each start replaces the static handler.
        mServiceHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // process incoming messages here
                if (msg.what == 0) {
                    if (SystemMonPluginFunctions.mMainHandler != null) {
                        Message outmsg = new Message();
                        outmsg.what = 0;
                        // The array is turned into a string before it is replaced, so events
                        // logged after this point go into the next batch.
                        outmsg.obj = eventList.toString();
                        SystemMonPluginFunctions.mMainHandler.sendMessage(outmsg);
                    }
                    eventList = new JSONArray();

                } else {
                    eventList = new JSONArray();
                }
            }
        };

        IntentFilter callStateFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The receiver of an earlier start is replaced, and the last one goes at destroy.
        if (callHandler != null) {
            unregisterReceiver(callHandler);
        }
        callHandler = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                String calling_state = bundle.getString(TelephonyManager.EXTRA_STATE);
                // Idle and off-hook states are both recorded under the same event name, while
                // ringing has its own.
                if (calling_state.compareTo(TelephonyManager.EXTRA_STATE_IDLE) == 0 || calling_state.compareTo(TelephonyManager.EXTRA_STATE_OFFHOOK) == 0) {
                    addLog("call_state_offhook");
                } else if(calling_state.compareTo(TelephonyManager.EXTRA_STATE_RINGING) == 0) {
                    addLog("call_state_ringing");
                }
            }
        };
        registerReceiver(callHandler, callStateFilter);

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and rebuilds the timer, handler and receiver.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stoptimertask();
        if (callHandler != null) {
            unregisterReceiver(callHandler);
        }

        Intent broadcastIntent = new Intent("hk.solravik.ane.RestartSensor");
        sendBroadcast(broadcastIntent);
    }

    public void startTimer() {
        //cancel the timer of an earlier start, then set a new Timer
        stoptimertask();
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 1000ms the TimerTask will run every 1000ms
        timer.schedule(timerTask, 1000, 1000);
    }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                addScreenState(true);
            }
        };
    }

    /**
     * Cancelling discards the scheduled task. The field is nulled so that a second call, as from
     * startTimer followed by onDestroy, does nothing.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void addScreenState(Boolean checkLastState) {
        int curStatus = getScreenStatus();
        // The timer always passes true, so only transitions are logged. Passing false would log
        // the current state even when it has not changed.
        if (!checkLastState || lastStatus != curStatus) {
            lastStatus = curStatus;
            addLog( (curStatus == 1) ? "screen on" : "screen off" );
        }
    }

    private void addLog(String event) {
        if( eventList == null) {
            eventList = new JSONArray();
        }

        JSONArray data = new JSONArray();
        data.put(event);
        // Milliseconds divided by 1000 give whole unix seconds, so 12345 ms becomes 12.
        long unixTime = System.currentTimeMillis() / 1000L;
        data.put(unixTime);

        eventList.put(data);
    }

    private int getScreenStatus() {
        // From API 20 each display's state is checked, and any display not fully off counts as on,
        // so a dozing display reports 1. Older versions ask PowerManager.isScreenOn instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager)getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    return 1;
                }
            }
            return 0;
        } else {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            return (powerManager.isScreenOn()) ? 1 : 0;
        }
    }
}
