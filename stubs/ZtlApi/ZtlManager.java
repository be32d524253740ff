// Stand-in for the board vendor's SDK (ZtlApi), which is not served: the members this app calls,
// with volume on the context's music stream and a reboot that is only logged.
package ZtlApi;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class ZtlManager {
    private static final String TAG = "ZtlManager";
    private static ZtlManager instance;
    private Context context;

    public static synchronized ZtlManager GetInstance() {
        if (instance == null) {
            instance = new ZtlManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private AudioManager audioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getSystemMaxVolume() {
        return audioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setSystemVolumeIndex(int index) {
        audioManager().setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
    }

    public void reboot(int seconds) {
        Log.w(TAG, "板卡将在" + seconds + "秒后重启");
    }

    public static String getDeviceVersion() {
        return "rk3288";
    }
}
