/*
 * Robolectric tests of the settings screen: choosing a theme colour, choosing the list order, the
 * link rows, and how the screen closes. Each choice is checked in two places, the views and the
 * default preferences read through AppUtils, so a test can seed a preference and reopen the screen
 * to see how a stored value is shown. Each opened dialog is found as the latest one through
 * ShadowDialog.
 */
package com.dev.apkshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dev.apkshare.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * setupActivity creates, starts and resumes a fresh screen, so it reads the preferences as
     * they are at that moment.
     */
    private Settings_Activity open() {
        return Robolectric.setupActivity(Settings_Activity.class);
    }

    /**
     * Resolves colorPrimary through the activity's current theme, which is where a chosen colour
     * shows up.
     */
    private static int primaryColor(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /**
     * Clicks a row and returns the data URI of the intent it started, taking that intent off the
     * shadow's queue.
     */
    private String startedData(Activity activity, int row) {
        activity.findViewById(row).performClick();
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void chosenThemeColourIsSavedAndEveryScreenOpensInIt() throws Exception {
        ActivityController<Settings_Activity> controller = Robolectric.buildActivity(Settings_Activity.class).setup();
        Settings_Activity settings = controller.get();
        settings.findViewById(R.id.LinearAppTheme).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.gridViewAppColor);
        ListAdapter swatches = grid.getAdapter();
        // The dialog offers 24 swatches, and with nothing saved only the first one shows its check
        // mark.
        assertEquals(24, swatches.getCount());
        for (int i = 0; i < 24; i++) {
            View swatch = swatches.getView(i, null, grid);
            ImageView check = swatch.findViewById(R.id.ImageViewColor1);
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, check.getVisibility());
        }
        int color5 = ContextCompat.getColor(settings, R.color.colorPrimary5);
        View fifth = swatches.getView(5, null, grid);
        // Swatch 5 is filled with colorPrimary5, so picking it should apply that exact colour.
        assertEquals(color5, ((ColorDrawable) ((ImageView) fifth.findViewById(R.id.viewColor1)).getDrawable()).getColor());

        fifth.performClick();
        // Idling runs anything the click posted before the dialog state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The swatch's primary and dark colours are each stored as ints under their own keys.
        assertEquals(color5, AppUtils.getPrefInt(settings, "selected_app_color", 0));
        assertEquals(ContextCompat.getColor(settings, R.color.colorPrimaryDark5), AppUtils.getPrefInt(settings, "selected_app_color_dark", 0));
        // The screen the colour was picked on now resolves colorPrimary to it and also uses it for
        // its text.
        assertEquals(color5, primaryColor(controller.get()));
        assertEquals(color5, ((TextView) controller.get().findViewById(R.id.TextView01)).getCurrentTextColor());

        // Screens opened afterwards pick up the saved colour too. The details screen is opened on
        // this app's own package, which is always installed.
        assertEquals(color5, primaryColor(Robolectric.setupActivity(SystemApplicationsActivity.class)));
        Intent details = new Intent(settings, App_Details_Activity.class).putExtra("PACKAGE_NAME", settings.getPackageName());
        App_Details_Activity detailsScreen = Robolectric.buildActivity(App_Details_Activity.class, details).setup().get();
        assertEquals(color5, primaryColor(detailsScreen));
        assertEquals(color5, ((TextView) detailsScreen.findViewById(R.id.TextViewShare)).getCurrentTextColor());

        // a saved colour that is no swatch checks none of them
        AppUtils.setPrefInt(settings, "selected_app_color", 0x123456);
        // A fresh screen is needed so the dialog reads the newly seeded value.
        Settings_Activity other = open();
        other.findViewById(R.id.LinearAppTheme).performClick();
        grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridViewAppColor);
        for (int i = 0; i < 24; i++) {
            assertEquals(View.GONE, grid.getAdapter().getView(i, null, grid).findViewById(R.id.ImageViewColor1).getVisibility());
        }
    }

    @Test
    public void orderedByChoiceIsSavedAndShown() {
        Settings_Activity settings = open();
        TextView summary = settings.findViewById(R.id.textViewOrderedbyValue);
        // With no saved ordering, the summary shows "None" and the None button is checked.
        assertEquals("None", summary.getText().toString());
        settings.findViewById(R.id.LinearOrderedby).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.ButtonNone)).isChecked());
        assertFalse(((RadioButton) dialog.findViewById(R.id.ButtonName)).isChecked());

        // Picking a button saves the choice and closes the dialog at once. The stored value is the
        // by_app_name string, while the summary shows "App name".
        dialog.findViewById(R.id.ButtonName).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("App name", summary.getText().toString());
        assertEquals(settings.getString(R.string.by_app_name), AppUtils.getPrefString(settings, "pref_ordered_by", null));

        settings.findViewById(R.id.LinearOrderedby).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.ButtonName)).isChecked());
        // textView2 closes the dialog without making a new choice.
        dialog.findViewById(R.id.textView2).performClick();
        assertFalse(dialog.isShowing());

        // a saved value that is none of the three checks the date button
        AppUtils.setPrefString(settings, "pref_ordered_by", "Size");
        settings.findViewById(R.id.LinearOrderedby).performClick();
        assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.ButtonDate)).isChecked());
    }

    @Test
    public void linkRowsStartTheirIntents() {
        Settings_Activity settings = open();
        // Rate and More apps start store URIs, and the privacy row starts its web page. With no
        // activity checks, each intent is started as it is.
        assertEquals("market://details?id=com.dev.apkshare", startedData(settings, R.id.LineareRate));
        assertEquals("https://policy.example/privacy", startedData(settings, R.id.LinearePrivacyPolicy));
        assertEquals("market://search?q=pub:Example Developer", startedData(settings, R.id.LineareMoreApps));

        settings.findViewById(R.id.LineareShare).performClick();
        // Share and feedback start choosers, so the intent inside each is read from EXTRA_INTENT.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(settings.getString(R.string.app_store_link)));

        settings.findViewById(R.id.LineareFeedback).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The scheme-specific part of the mailto URI is the recipient address.
        assertEquals("support@apkshare.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Mail to Apk Share", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // with no store app, More apps and Rate open the web page
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Example Developer"));
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // With checks on, the store URIs have no handler, while the web intents registered here
        // do.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(web.getDataString(), startedData(settings, R.id.LineareMoreApps));
        Intent rateWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dev.apkshare"));
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(rateWeb, new ResolveInfo());
        // Registering the rate web page as well lets the Rate row fall back in the same way.
        assertEquals(rateWeb.getDataString(), startedData(settings, R.id.LineareRate));
    }

    @Test
    public void aboutDialogClosesOnItsTitle() {
        Settings_Activity settings = open();
        settings.findViewById(R.id.LineareAbout).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        about.findViewById(R.id.textView2).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void backAndUpReturnOkWithTheLaunchingIntent() {
        Settings_Activity settings = open();
        // Back finishes with RESULT_OK, hands back the very Intent object that launched the
        // screen, and sets fade_out as the exit animation.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertSame(settings.getIntent(), shadowOf(settings).getResultIntent());
        assertEquals(android.R.anim.fade_out, shadowOf(settings).getPendingTransitionExitAnimationResourceId());

        settings = open();
        // Up through the home item also finishes with RESULT_OK.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }
}
