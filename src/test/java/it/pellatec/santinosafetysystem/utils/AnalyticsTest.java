package it.pellatec.santinosafetysystem.utils;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.Tracker;

import it.pellatec.santinosafetysystem.Phone;
import it.pellatec.santinosafetysystem.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Matches on the category prefix santino_app_settings_ plus kind, so "install_" counts every
     * install hit whatever the setting.
     */
    private static long hits(String kind) {
        return ShadowLog.getLogsForTag(Tracker.TAG).stream().filter(log -> log.msg.contains("category=santino_app_settings_" + kind)).count();
    }

    @Test
    public void settingsAreSentInFullOnceThenOnlyWhenTheyChange() {
        Phone.tutorialSeen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Analytics.getInstance(main);
        Analytics.sendSettingsStats();
        assertEquals(5, hits("install_"));
        Analytics.sendSettingsStats();
        assertEquals(0, hits("update_"));

        // Turning SMS sending on changes one setting. Two further sends give a single update hit,
        // so the new value is remembered once it has been sent.
        main.sms_manager.sendSMSGranted(1);
        Analytics.sendSettingsStats();
        Analytics.sendSettingsStats();
        assertEquals(1, hits("update_"));
        assertEquals(1, Phone.events("settings_update_sms_send", "true"));
        assertEquals(5, hits("install_"));
    }
}
