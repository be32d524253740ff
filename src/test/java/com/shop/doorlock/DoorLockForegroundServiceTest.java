/*
 * Drives the foreground service end to end under Robolectric. A local broker stands in for the
 * cloud, and a second MQTT client named cloud sends setting and direct messages and collects the
 * device's online statuses. A MockWebServer on the HTTP proxy port answers every outgoing request.
 * GPIO pins, log lines and media players are read through TestSupport. idleFor advances virtual
 * time on the main looper to check lock timings exactly, while waitFor polls for effects that
 * arrive on other threads. Each test resets app state before and after, and tearDown stops
 * whatever was started.
 */
package com.shop.doorlock;

import static com.shop.doorlock.TestSupport.countLogs;
import static com.shop.doorlock.TestSupport.logged;
import static com.shop.doorlock.TestSupport.pin;
import static com.shop.doorlock.TestSupport.playerFor;
import static com.shop.doorlock.TestSupport.playing;
import static com.shop.doorlock.TestSupport.storedVoice;
import static com.shop.doorlock.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import io.moquette.broker.Server;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class DoorLockForegroundServiceTest {
    /**
     * The run needs -Dhttp.proxyPort; without it getInteger returns null and unboxing it fails
     * when the class loads.
     */
    private static final int PROXY_PORT = Integer.getInteger("http.proxyPort");
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("device_config", Context.MODE_PRIVATE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * The paho callback thread fills this list while the test thread reads it, which is why it is
     * copy-on-write.
     */
    private final List<JSONObject> online = new CopyOnWriteArrayList<>();
    /**
     * The server thread records request lines here. Because the requests come through a proxy,
     * each line holds the full URL after the method.
     */
    private final List<String> served = new CopyOnWriteArrayList<>();
    private Server broker;
    private MqttClient cloud;
    private MockWebServer proxy;
    private ServiceController<DoorLockForegroundService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The serial becomes the topic suffix, which is why send and the subscription use SN-0001.
        ShadowBuild.setSerial("SN-0001");
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed first, while the broker is still up, so its shutdown publishing
        // has somewhere to go.
        if (service != null) {
            service.destroy();
        }
        if (cloud != null) {
            cloud.disconnect();
        }
        if (broker != null) {
            broker.stopServer();
        }
        if (proxy != null) {
            proxy.shutdown();
        }
        TestSupport.resetApp();
    }

    /** Starts the broker and the cloud's client, then the service, and waits until it is online. */
    private void startOnline() throws Exception {
        broker = TestSupport.startBroker();
        // Connects to the address in the mqtt.broker property, the same property MQTTClient reads.
        cloud = new MqttClient(System.getProperty("mqtt.broker"), "cloud", new MemoryPersistence());
        cloud.connect();
        // Subscribed before the service starts, because statuses are not retained and the first
        // one would otherwise be missed.
        cloud.subscribe("device_online/SN-0001", (topic, message) -> online.add(new JSONObject(new String(message.getPayload()))));
        startService();
        waitFor("online status", () -> !online.isEmpty());
    }

    private void startService() {
        // create, then startCommand with flags 0 and start id 1, as the system would run a started
        // service.
        service = Robolectric.buildService(DoorLockForegroundService.class).create().startCommand(0, 1);
    }

    private void send(String topic, String payload) throws Exception {
        // Publishes at QoS 1 to the device's own topic; for example, device_direct becomes
        // device_direct/SN-0001.
        cloud.publish(topic + "/SN-0001", payload.getBytes(), 1, false);
    }

    /** Answers the requests that reach the proxy port, by their request line. */
    private void serve(Function<String, MockResponse> answer) throws Exception {
        proxy = new MockWebServer();
        proxy.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The line is recorded before answering, so a test can wait for a request even
                // while its answer blocks.
                served.add(request.getRequestLine());
                return answer.apply(request.getRequestLine());
            }
        });
        // Listening on the proxy port is what routes the app's HTTP calls to this server.
        proxy.start(PROXY_PORT);
    }

    private int musicVolume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void startClosesLockGoesForegroundAndReportsOnlineUntilDestroyed() throws Exception {
        // The pin is driven to 0 first, so reading 1 after start shows that the service itself
        // closed the lock.
        pin("GPIO7_A5").setValue("out", 0);
        startOnline();
        assertEquals(1, pin("GPIO7_A5").getValue());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Expects 60 percent of the stream maximum with integer division; for example, a maximum
        // of 15 gives 9.
        assertEquals(60 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, musicVolume());
        JSONObject status = online.get(0);
        assertEquals("SN-0001", status.getString("deviceId"));
        assertEquals("Y", status.getString("status"));
        assertEquals("door_control", status.getString("sourceType"));
        assertEquals("1.04", status.getString("appVersion"));
        assertEquals("CLOUD_DUTY", status.getString("mode"));

        // A second instance created while the first is running must stop itself.
        ServiceController<DoorLockForegroundService> second = Robolectric.buildService(DoorLockForegroundService.class).create();
        assertTrue(shadowOf(second.get()).isStoppedBySelf());

        service.destroy();
        service = null;
        // Destroying the service must lead to a status of N on the online topic.
        waitFor("offline status", () -> online.stream().anyMatch(s -> "N".equals(s.optString("status"))));
    }

    @Test
    public void directMessageOpensTheDoorForAWhileWithItsVoice() throws Exception {
        String voice = storedVoice(app, "local_enter_voice_path");
        // The player for the stored voice file is captured before start, so the later playback can
        // be checked.
        AtomicReference<ShadowMediaPlayer> player = playerFor(voice);
        startOnline();
        // Both an unknown direction and a non-JSON payload must be logged and must leave the lock
        // closed at 1.
        send("device_direct", "{\"direction\":\"UP\"}");
        send("device_direct", "not json");
        waitFor("rejected commands", () -> logged("LogUtil", "未知开门方向：UP") && logged("LogUtil", "消息格式错误"));
        assertEquals(1, pin("GPIO7_A5").getValue());

        send("device_direct", "{\"direction\":\"IN\"}");
        // An IN command drives both the lock pin and GPIO8_A2 to 0.
        waitFor("door opened", () -> pin("GPIO7_A5").getValue() == 0 && pin("GPIO8_A2").getValue() == 0);
        waitFor("enter voice", () -> playing(player, voice));
        // The lock is still open at 4900 ms of virtual time and closes at 5000 ms, so the in time
        // is 5000 ms.
        shadowMainLooper().idleFor(Duration.ofMillis(4900));
        assertEquals(0, pin("GPIO7_A5").getValue());
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        assertEquals(1, pin("GPIO7_A5").getValue());

        // A second opening within the first one's time is not cut short by the first one's close.
        send("device_direct", "{\"direction\":\"IN\"}");
        waitFor("door opened again", () -> pin("GPIO7_A5").getValue() == 0);
        // IN at t = 0 would close at 5000 ms. OUT at 4000 ms holds the lock open until 4000 +
        // 15000 = 19000 ms, which is checked at 18900 and 19000.
        shadowMainLooper().idleFor(Duration.ofMillis(4000));
        send("device_direct", "{\"direction\":\"OUT\"}");
        waitFor("leave command", () -> logged("LogUtil", "收到出门指令"));
        shadowMainLooper().idleFor(Duration.ofMillis(14900));
        assertEquals(0, pin("GPIO7_A5").getValue());
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        assertEquals(1, pin("GPIO7_A5").getValue());
    }

    @Test
    public void settingMessageUpdatesConfigAndLockMode() throws Exception {
        startOnline();
        // The restart fields must be stored in prefs, and mode ARTIFICIAL drives the lock pin to
        // 0.
        send("device_setting", "{\"msgId\":\"m1\",\"mode\":\"ARTIFICIAL\",\"unlockingMode\":\"INDUCTIVE\",\"restart\":\"Y\",\"restartTime\":\"03:00\"}");
        waitFor("artificial mode", () -> pin("GPIO7_A5").getValue() == 0);
        DeviceConfig config = DeviceConfig.getInstance(app);
        assertEquals("ARTIFICIAL", config.getMode());
        assertEquals("INDUCTIVE", config.getUnlockingMode());
        assertEquals("03:00", prefs.getString("restartTime", null));
        assertEquals("ARTIFICIAL", prefs.getString("mode", null));

        // A message carrying only mode changes the mode and puts the pin back to 1.
        send("device_setting", "{\"mode\":\"CLOUD_DUTY\"}");
        waitFor("cloud duty mode", () -> pin("GPIO7_A5").getValue() == 1);
        assertEquals("CLOUD_DUTY", config.getMode());
    }

    @Test
    public void settingVoiceIsDownloadedAndUsedOnlyOnceWhole() throws Exception {
        byte[] voice = {9, 8, 7, 6, 5};
        // Only this one path gets the five bytes; every other request gets a 404.
        serve(line -> line.startsWith("GET http://voice.example/enter.mp3 ")
                ? new MockResponse().setBody(new Buffer().write(voice)) : new MockResponse().setResponseCode(404));
        startOnline();
        DeviceConfig config = DeviceConfig.getInstance(app);
        String before = config.getLocalEnterVoicePath();

        send("device_setting", "{\"enterVoiceUrl\":\"http://voice.example/missing.mp3\"}");
        waitFor("404 served", () -> served.contains("GET http://voice.example/missing.mp3 HTTP/1.1"));
        // A fixed wait, because nothing signals that a failed download was dropped; the stored
        // path must still be the old one.
        Thread.sleep(500);
        assertEquals(before, config.getLocalEnterVoicePath());

        send("device_setting", "{\"enterVoiceUrl\":\"http://voice.example/enter.mp3\"}");
        // The path changes only once the download has arrived, and the new file must hold exactly
        // the served bytes.
        waitFor("voice switched", () -> !before.equals(config.getLocalEnterVoicePath()));
        assertEquals("http://voice.example/enter.mp3", prefs.getString("enterVoiceUrl", null));
        assertArrayEquals(voice, Files.readAllBytes(Paths.get(config.getLocalEnterVoicePath())));

        AtomicReference<ShadowMediaPlayer> player = playerFor(config.getLocalEnterVoicePath());
        // A fresh activity's enter voice button must play the downloaded file.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        activity.get().findViewById(R.id.btnEnterVoice).performClick();
        activity.destroy();
        assertTrue(playing(player, config.getLocalEnterVoicePath()));
    }

    @Test
    public void volumeIsScaledToTheBoardAndOutOfRangeIsOnlyStored() throws Exception {
        // No broker is started here; the volume is applied directly through updateConfig.
        startService();
        DeviceConfig config = DeviceConfig.getInstance(app);
        config.updateConfig(new JSONObject("{\"volume\":5}"));
        assertEquals(1, musicVolume());
        // 150 is stored as given, but the stream volume stays where the value 5 put it.
        config.updateConfig(new JSONObject("{\"volume\":150}"));
        assertEquals(150, config.getVolume());
        assertEquals(1, musicVolume());
    }

    @Test
    public void dailyRestartRebootsAtRestartTimeOnlyWhenEnabled() throws Exception {
        // restartTime is set to the current minute, so only the restart flag decides whether the
        // reboot fires.
        prefs.edit().putString("restart", "N").putString("restartTime", now()).commit();
        startService();
        shadowMainLooper().idle();
        // Gives background checks real time to run before asserting that nothing was logged.
        Thread.sleep(300);
        assertFalse(logged("ZtlManager", "20秒后重启"));
        service.destroy();
        // Reset between the two halves, so the second service starts from a clean state with the
        // new prefs.
        TestSupport.resetApp();

        prefs.edit().putString("restart", "Y").putString("restartTime", now()).commit();
        startService();
        waitFor("daily reboot", () -> logged("ZtlManager", "20秒后重启"));
    }

    /**
     * Returns the current time as HH:mm. For example, at 12:34:57 it waits until 12:35:00 and
     * returns 12:35.
     */
    private static String now() throws InterruptedException {
        // Keeps clear of a minute's end, so the service checks within the same minute.
        while (System.currentTimeMillis() % 60000 > 55000) {
            Thread.sleep(500);
        }
        return new SimpleDateFormat("HH:mm").format(new Date());
    }

    @Test
    public void watchdogRebootsOnceOfflineForOfflineRestartTime() throws Exception {
        // An offline restart time of 0, with no broker or proxy reachable, makes the watchdog
        // reboot at its first failed check.
        prefs.edit().putInt("offlineRestartTime", 0).commit();
        startService();
        waitFor("offline reboot", () -> logged("ZtlManager", "2秒后重启"));
        // Once the reboot is scheduled, the check count must not grow over another 60 s of virtual
        // time.
        long checks = countLogs("NetworkMonitor", "开始网络可用性检查");
        shadowMainLooper().idleFor(Duration.ofSeconds(60));
        Thread.sleep(300);
        assertEquals(checks, countLogs("NetworkMonitor", "开始网络可用性检查"));
    }

    @Test
    public void watchdogStopsWithTheServiceEvenDuringAProbe() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // HEAD probes hang on the latch, so a probe is still open when the service is destroyed.
        serve(line -> {
            if (!line.startsWith("HEAD ")) {
                return new MockResponse().setResponseCode(404);
            }
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can still see it.
                Thread.currentThread().interrupt();
            }
            // The connection is dropped after the request, so the probe fails.
            return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        });
        prefs.edit().putInt("offlineRestartTime", 0).commit();
        startService();
        waitFor("probe sent", () -> served.stream().anyMatch(line -> line.startsWith("HEAD ")));
        service.destroy();
        service = null;
        // Released only after destroy, so the failed probe's result arrives after the service is
        // gone.
        release.countDown();
        waitFor("probes failed", () -> logged("NetworkMonitor", "所有外网测试地址均无法访问"));
        shadowMainLooper().idleFor(Duration.ofSeconds(60));
        // A failure reported after destroy must neither reboot the board nor start another check.
        assertFalse(logged("ZtlManager", "重启"));
        assertEquals(1, countLogs("NetworkMonitor", "开始网络可用性检查"));
    }

    @Test
    public void watchdogDoesNotRebootWhileProbesAreAnswered() throws Exception {
        // Every request gets an empty 200 answer, so every probe succeeds.
        serve(line -> new MockResponse());
        prefs.edit().putInt("offlineRestartTime", 0).commit();
        startService();
        waitFor("probe answered", () -> logged("NetworkMonitor", "网络连通性测试成功"));
        // Runs any pending main-looper work before asserting that no reboot was requested.
        shadowMainLooper().idle();
        assertFalse(logged("ZtlManager", "重启"));
    }
}
