package com.belnobex.loyaledge.kiosk;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.belnobex.loyaledge.KioskTest;
import com.belnobex.loyaledge.activity.CustomerCheckInActivity;
import com.belnobex.loyaledge.persistence.LocalPersistence;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KioskServiceTest extends KioskTest {

    private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();

    private void appIs(int importance) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, new String[0]);
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void serviceBringsTheCurrentScreenBackWhileKioskModeIsOn() throws Exception {
        // The check-in screen turns kiosk mode on, starts the service and is the current screen.
        signIn("POINTS");
        assertEquals(KioskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        appIs(RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        KioskService service = Robolectric.buildService(KioskService.class).create().startCommand(0, 0).get();
        ShadowLooper.idleMainLooper();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomerCheckInActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        appIs(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shadowOf(service).isStoppedBySelf());

        LocalPersistence.setKioskModeActive(false, app);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void screenOffWakesTheScreenOnlyInKioskMode() {
        PowerManager.WakeLock wakeLock = app.getWakeLock();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(wakeLock).getTimesHeld());

        LocalPersistence.setKioskModeActive(true, app);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());
    }
}
