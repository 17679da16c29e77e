/*
 * Starts MainActivity twice in one test and checks what a first run does differently. The first
 * launch shows the off background and opens the tutorial. After that first activity is destroyed,
 * a second launch must open nothing and must not repeat the hardware analytics hit.
 */
package it.pellatec.santinosafetysystem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.android.gms.analytics.Tracker;

import it.pellatec.santinosafetysystem.activity.MainActivity;
import it.pellatec.santinosafetysystem.activity.tutorial.TutorialActivityFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsOffScreenOpensTutorialOnceAndSendsHardwareStatsOnce() {
        // setup() runs create, start and resume, so the checks below see the screen as it stands
        // after resume.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = first.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bkg_santino_off).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bkg_santino_on).getVisibility());
        assertEquals(TutorialActivityFragment.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        first.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, shadowOf(again).getNextStartedActivity());
        // Analytics hits are counted through the tracker's log tag, so a count of 1 after two
        // launches shows that the second launch sent no device-model hit.
        long hardwareHits = ShadowLog.getLogsForTag(Tracker.TAG).stream()
                .filter(log -> log.msg.contains("santino_app_device_model")).count();
        assertEquals(1, hardwareHits);
    }
}
