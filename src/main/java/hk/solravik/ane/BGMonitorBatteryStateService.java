/*
 * IntentService that, once created, listens for battery-change broadcasts and re-sends each one
 * under BROADCAST_ACTION as a JSON string in EXTENDED_DATA_STATUS. The JSON carries status, plug
 * type, level, scale and voltage, each set to -1 when absent. The receiver is registered once in
 * onCreate rather than for each intent, and onHandleIntent does no work.
 */
package hk.solravik.ane;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BGMonitorBatteryStateService extends IntentService {
    public static final String BROADCAST_ACTION = "cuhk.edu.hk.egg2017.BROADCAST";
    public static final String EXTENDED_DATA_STATUS = "cuhk.edu.hk.egg2017.STATUS";

    public BGMonitorBatteryStateService(){
        super(BGMonitorBatteryStateService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JSONObject jsonObject = new JSONObject();
                String jsonStr= "";
                try {
                    jsonObject.put("status", intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
                    jsonObject.put("chargePlug", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
                    // Level is relative to scale, so level 45 with scale 100 means 45 percent.
                    jsonObject.put("level", intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1 ));
                    jsonObject.put("scale", intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1 ));
                    jsonObject.put("voltage", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1 ));
                    jsonStr = jsonObject.toString();
                } catch (JSONException e) {
                }

                // If building the JSON fails, an empty string is still broadcast.
                Intent localIntent = new Intent(BROADCAST_ACTION).putExtra(EXTENDED_DATA_STATUS, jsonStr);
                sendBroadcast(localIntent);
            }
        };

        registerReceiver(batteryReceiver, batteryFilter);
    }
    @Override
    protected void onHandleIntent(Intent intent) {

    }
}
