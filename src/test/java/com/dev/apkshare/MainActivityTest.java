/*
 * Checks the main screen's wiring: the launcher intent for the app's package resolves to
 * MainActivity, and each button starts its own screen. Each started intent is then built into a
 * live activity, which shows that the screen can be created from it.
 */
package com.dev.apkshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensSystemApplicationsAndSettings() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dev.apkshare");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // getNextStartedActivity takes the intent off the shadow's queue, so each check sees only
        // the click just made.
        main.findViewById(R.id.buttonSystemApplications).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SystemApplicationsActivity.class.getName(), started.getComponent().getClassName());
        // Finding listView1 shows that the list layout was inflated.
        assertNotNull(Robolectric.buildActivity(SystemApplicationsActivity.class, started).setup().get().findViewById(R.id.listView1));

        main.findViewById(R.id.buttonSettings).performClick();
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings_Activity.class.getName(), started.getComponent().getClassName());
        TextView orderedBy = Robolectric.buildActivity(Settings_Activity.class, started).setup().get().findViewById(R.id.textViewOrderedbyValue);
        // With no saved ordering, the Settings screen shows "None".
        assertEquals("None", orderedBy.getText().toString());
    }
}
