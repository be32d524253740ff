/*
 * Checks MainActivity under Robolectric through its buttons, dialogs and labels. The results are
 * read from the on-screen log view, the GPIO pins, the shadow application and shadow media
 * players. open builds the activity through setup. click, log and confirmDialog each idle the main
 * looper, so posted work such as log updates and dialog actions has run before an assertion. Each
 * test starts and ends with a reset of app state.
 */
package com.shop.doorlock;

import static com.shop.doorlock.TestSupport.logged;
import static com.shop.doorlock.TestSupport.pin;
import static com.shop.doorlock.TestSupport.playerFor;
import static com.shop.doorlock.TestSupport.playing;
import static com.shop.doorlock.TestSupport.storedVoice;
import static com.shop.doorlock.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        TestSupport.resetApp();
    }

    /**
     * setup takes the activity through create, start and resume, so its views and the service it
     * starts exist afterwards.
     */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Idling after the click runs whatever the click handler posted to the main looper.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowMainLooper().idle();
    }

    /**
     * Idles first, so log lines appended from elsewhere have reached the view.
     */
    private String log() {
        shadowMainLooper().idle();
        return ((TextView) activity.findViewById(R.id.tvLog)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
    }

    @Test
    public void opensWithEveryViewVersionLogAndService() {
        open();
        for (int id : new int[] {R.id.btnCheckUpdate, R.id.btnClearLog, R.id.btnEnterVoice, R.id.btnGetDoorStatus,
                R.id.btnInductiveVoice, R.id.btnLeaveVoice, R.id.btnLock, R.id.btnRestart, R.id.btnRestartSystem,
                R.id.btnUnlock, R.id.btnViewSerial, R.id.tvDoorStatus, R.id.tvInductionStatus, R.id.tvLog,
                R.id.tvModeSwitching, R.id.tvPasswordStatus, R.id.tvUnlockingMode, R.id.tvVersion}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("版本号：1.04", text(R.id.tvVersion));
        LogUtil.Companion.getInstance().appendLog("日志测试");
        assertTrue(log().contains("日志测试"));
        // Opening the activity must have started the foreground service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DoorLockForegroundService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void enterVoicePlaysTheLocalFileOnTheRightChannel() throws Exception {
        String voice = storedVoice(app, "local_enter_voice_path");
        AtomicReference<ShadowMediaPlayer> player = playerFor(voice);
        open();

        click(R.id.btnEnterVoice);

        assertTrue(playing(player, voice));
        // Left volume 0 and right volume 1: the enter voice plays on the right channel only.
        assertEquals(0f, player.get().getLeftVolume(), 0f);
        assertEquals(1f, player.get().getRightVolume(), 0f);
        assertTrue(log().contains("播放进入语音!"));
    }

    @Test
    public void unlockLockAndDoorStatusFollowTheLockPin() {
        open();
        click(R.id.btnUnlock);
        assertEquals(0, pin("GPIO7_A5").getValue());
        assertEquals(0, pin("GPIO8_A2").getValue());
        click(R.id.btnGetDoorStatus);
        click(R.id.btnLock);
        assertEquals(1, pin("GPIO7_A5").getValue());
        assertEquals(1, pin("GPIO8_A2").getValue());
        click(R.id.btnGetDoorStatus);
        // 7 is neither the open value nor the closed value, so the next status query must report
        // failure.
        pin("GPIO7_A5").setValue("out", 7);
        click(R.id.btnGetDoorStatus);
        String log = log();
        // (?s) lets .* match across line breaks; the five entries must appear in this order.
        assertTrue(log, log.matches("(?s).*开锁成功.*当前状态：开锁.*关锁成功.*当前状态：关锁.*获取状态失败.*"));
    }

    @Test
    public void serialIsShownWithPhoneStatePermission() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowBuild.setSerial("SN-0001");
        open();
        click(R.id.btnViewSerial);
        assertTrue(log().contains("设备ID：SN-0001"));
    }

    @Test
    public void serialIsRefusedWithoutPhoneStatePermissionOrSerial() {
        // No permission has been granted, so the serial is refused even though one is set.
        ShadowBuild.setSerial("SN-0001");
        open();
        click(R.id.btnViewSerial);
        assertTrue(log().contains("无法获取设备ID"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission but no serial, both clicks are refused as well.
        ShadowBuild.setSerial(null);
        click(R.id.btnViewSerial);
        click(R.id.btnViewSerial);
        // split with limit -1 keeps trailing empty strings, so the number of pieces less one is
        // the number of matches, here 3.
        assertEquals(3, log().split("无法获取设备ID", -1).length - 1);
    }

    @Test
    public void clearLogEmptiesTheLogAfterConfirming() {
        open();
        LogUtil.Companion.getInstance().appendLog("旧日志");
        assertTrue(log().contains("旧日志"));
        click(R.id.btnClearLog);
        confirmDialog();
        assertEquals("", log());
    }

    @Test
    public void restartRelaunchesTheAppAndEndsTheProcess() {
        open();
        click(R.id.btnRestart);
        // Saved so the finally block can put back whatever manager was installed before.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allows every permission check, including the call that restores the old manager in
            // finally.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Confirming the dialog runs the restart, which must reach System.exit.
            assertThrows(SecurityException.class, this::confirmDialog);
        } finally {
            System.setSecurityManager(before);
        }
        // The relaunch of MainActivity in a new task must have been started, and the activity must
        // be finishing.
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restartSystemAsksTheBoardToReboot() {
        open();
        click(R.id.btnRestartSystem);
        confirmDialog();
        // The confirmed reboot shows up in the ZtlManager log as the restart-in-2-seconds message.
        assertTrue(logged("ZtlManager", "2秒后重启"));
    }

    @Test
    public void checkUpdateFailsWhenTheUpdateHostIsOutOfReach() throws Exception {
        open();
        click(R.id.btnCheckUpdate);
        // No update host is reachable in the test, so the failure message must reach the log.
        waitFor("update failure", () -> log().contains("更新失败，请检查网络或存储空间"));
    }

    @Test
    public void liveLabelsFollowSensorsAndConfig() throws Exception {
        open();
        // waitFor is needed because the labels are filled some time after the activity opens.
        waitFor("labels", () -> text(R.id.tvDoorStatus).equals("门磁:门关闭"));
        assertEquals("感应:已触发", text(R.id.tvInductionStatus));
        assertEquals("密码:未触发", text(R.id.tvPasswordStatus));
        assertEquals("运营模式：CLOUD_DUTY", text(R.id.tvModeSwitching));
        assertEquals("开门模式：SCAN_QRCODE", text(R.id.tvUnlockingMode));
        // Setting these three input pins to 1 must flip the door, induction and password labels.
        pin("GPIO7_A6").setValue("in", 1);
        pin("GPIO7_B4").setValue("in", 1);
        pin("GPIO8_A1").setValue("in", 1);
        waitFor("changed labels", () -> text(R.id.tvDoorStatus).equals("门磁:门打开")
                && text(R.id.tvInductionStatus).equals("感应:未触发")
                && text(R.id.tvPasswordStatus).equals("密码:已触发"));
    }
}
