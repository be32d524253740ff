/*
 * Runs the door lock app inside Robolectric next to a local MQTT broker for a set time and mirrors
 * its screen to standard output. It starts the activity and the foreground service, then
 * alternates between advancing the main looper and sleeping, so that both scheduled work and
 * background threads move forward. Each pass prints only the log text not printed yet, and prints
 * the five status labels whenever they change. At the end it stops the service, the activity and
 * the broker, in that order.
 */
package com.shop.doorlock;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Application;
import android.widget.TextView;

import io.moquette.broker.Server;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

/**
 * Starts the app with Robolectric as its Android host, beside an MQTT broker on this machine,
 * and runs it for -Dseconds (60 unless given), printing the on-screen log and the status labels.
 * Not part of the plain test run: mvn test -Dtest=AppLauncher -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Read in this order on each pass and joined with two spaces into one line for comparison.
     */
    private static final int[] LABELS = {R.id.tvModeSwitching, R.id.tvUnlockingMode, R.id.tvDoorStatus,
            R.id.tvInductionStatus, R.id.tvPasswordStatus};

    @Test
    public void run() throws Exception {
        Server broker = TestSupport.startBroker();
        Application app = RuntimeEnvironment.getApplication();
        // MainActivityTest shows the serial is refused without this permission, so it is granted
        // before the serial is set.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowBuild.setSerial("DEV0001");
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<DoorLockForegroundService> service =
                Robolectric.buildService(DoorLockForegroundService.class).create().startCommand(0, 1);
        System.out.println("门禁已启动，设备ID DEV0001，MQTT " + System.getProperty("mqtt.broker"));

        TextView log = activity.get().findViewById(R.id.tvLog);
        int printed = 0;
        String labels = "";
        // For example, -Dseconds=10 gives end = now + 10000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            // Advances virtual time by 100 ms so posted timers run, then sleeps 100 ms of real
            // time so network threads make progress.
            shadowMainLooper().idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            String text = log.getText().toString();
            // The log view has shrunk, as after clearing, so printing restarts from the beginning
            // of the text.
            if (text.length() < printed) {
                printed = 0;
            }
            System.out.print(text.substring(printed));
            printed = text.length();
            StringBuilder now = new StringBuilder();
            for (int id : LABELS) {
                now.append(((TextView) activity.get().findViewById(id)).getText()).append("  ");
            }
            if (!now.toString().equals(labels)) {
                labels = now.toString();
                System.out.println("[状态] " + labels);
            }
        }
        // The broker stops last, so the service's offline status can still reach it while the
        // service shuts down.
        service.destroy();
        activity.destroy();
        broker.stopServer();
    }
}
