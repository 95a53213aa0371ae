/*
 * Settings screen that themes itself from stored color preferences and sends taps on its rows,
 * through one click handler, to dialogs, store links, a share sheet and an email chooser. The
 * color picker fills a grid from two parallel palettes. Tapping a swatch writes its primary color,
 * its dark partner and its index to preferences, then recreates the activity so onCreate reads
 * them back and applies the matching style before inflating. The ordering dialog writes a display
 * string to the pref_ordered_by preference and mirrors it in the row label. Back and the toolbar
 * home arrow both finish with RESULT_OK.
 */
package com.dev.apkshare;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dev.apkshare.utils.AppUtils;
import com.dev.apkshare.utils.BackupPaths;
import com.dev.apkshare.utils.CircularImageView;

import java.util.ArrayList;

/**
 * The activity registers itself as the click listener for every settings row, so onClick tells
 * rows apart only by view id.
 */
public class Settings_Activity extends AppCompatActivity implements View.OnClickListener, BackupPaths {

	/**
	 * colorNumber is the palette index that selects a theme style; selectedColor is the primary
	 * color value used for text tints, dialog title colors and the grid check mark.
	 */
	int colorNumber, selectedColor;
	/**
	 * Held in a field so the click handler inside the grid adapter can dismiss it before
	 * recreating the activity.
	 */
	Dialog colorDialog;
	private TextView orderedByValue;
	/**
	 * Parallel lists where entry i of darkColors pairs with entry i of colors; both start empty,
	 * so the adapter reports zero items until loadColors fills them.
	 */
	ArrayList<Integer> colors = new ArrayList<Integer>(), darkColors = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedColor = AppUtils.getPrefInt(this, "selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
		colorNumber = AppUtils.getPrefInt(Settings_Activity.this, "selected_app_color_number", ContextCompat.getColor(this, R.color.colorPrimary));
		// The theme must be set before setContentView so the inflated layout and action bar pick
		// up the chosen style.
		applyColorTheme();
		setContentView(R.layout.activity_settings);
		new ActivityHelper(this);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setTitle(getString(R.string.settings));
		orderedByValue = findViewById(R.id.textViewOrderedbyValue);
		// The preference stores the displayed string itself, so it can be shown as-is; with
		// nothing stored the "none" label appears.
		orderedByValue.setText(AppUtils.getPrefString(Settings_Activity.this, "pref_ordered_by", getString(R.string.by_none)));
		LinearLayout appThemeLayout = findViewById(R.id.LinearAppTheme);
		LinearLayout rateLayout = findViewById(R.id.LineareRate);
		LinearLayout shareLayout = findViewById(R.id.LineareShare);
		LinearLayout moreAppsLayout = findViewById(R.id.LineareMoreApps);
		LinearLayout feedbackLayout = findViewById(R.id.LineareFeedback);
		LinearLayout privacyPolicyLayout = findViewById(R.id.LinearePrivacyPolicy);
		LinearLayout aboutLayout = findViewById(R.id.LineareAbout);
		LinearLayout orderedByLayout = findViewById(R.id.LinearOrderedby);
		appThemeLayout.setOnClickListener(this);
		rateLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		moreAppsLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		privacyPolicyLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		orderedByLayout.setOnClickListener(this);
		TextView textView1 = findViewById(R.id.TextView01);
		TextView textViewSupportUs = findViewById(R.id.textViewSupportUsTag);
		TextView textView2 = findViewById(R.id.TextView02);
		// These headings are tinted with the stored primary color, so they change along with the
		// palette choice.
		textView1.setTextColor(selectedColor);
		textViewSupportUs.setTextColor(selectedColor);
		textView2.setTextColor(selectedColor);
	}

	@Override
	public void onClick(View v) {
		// Rows whose ids are not listed fall through the switch and do nothing.
		switch (v.getId()) {
			case R.id.LinearAppTheme:
				showAppColorDialog();
				break;
			case R.id.LineareMoreApps:
				try {
					// The search uses the publisher name from string resources; the store app is
					// tried first through the market scheme.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + getString(R.string.dev_pub_account))));
				} catch (ActivityNotFoundException anfe) {
					// no store app installed, fall back to the web page
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=" + getString(R.string.dev_pub_account))));
				}
				break;
			case R.id.LinearePrivacyPolicy:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy")));
				break;
			case R.id.LineareRate:
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				} catch (ActivityNotFoundException anfe) {
					// no store app installed, fall back to the web page
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
				}
				break;
			case R.id.LineareShare:
				// The message text ends with the store link taken from string resources.
				String text = "Apk Share, Share or backup apk file of installed app and view details of app, Download URL: " + getString(R.string.app_store_link);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Apk Share");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				// The chooser lets the user pick the target app, even if a default app is set for
				// plain text.
				startActivity(Intent.createChooser(shareIntent, "Share Via"));
				break;
			case R.id.LineareFeedback:
				sendFeedbackEmail();
				break;
			case R.id.LineareAbout:
				showAboutDialog();
				break;
			case R.id.LinearOrderedby:
				showOrderedByDialog();
				break;
		}
	}

	/**
	 * Shows a simple dialog whose title, tinted with the selected color, also closes it when
	 * tapped.
	 */
	private void showAboutDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_about);
		TextView textViewTitle = dialog.findViewById(R.id.textView2);
		textViewTitle.setTextColor(selectedColor);
		textViewTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void showOrderedByDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_orderedby);
		RadioButton buttonNone = dialog.findViewById(R.id.ButtonNone);
		RadioButton buttonName = dialog.findViewById(R.id.ButtonName);
		RadioButton buttonDate = dialog.findViewById(R.id.ButtonDate);
		TextView textViewTitle = dialog.findViewById(R.id.textView2);
		textViewTitle.setTextColor(selectedColor);
		// The default is the "none" label, so with nothing stored the None button starts checked.
		String orderedBy = AppUtils.getPrefString(this, "pref_ordered_by", getString(R.string.by_none));
		// Values are compared against the current resource strings; a stored value that matches
		// neither the none nor the app-name string falls through to checking Date.
		if (orderedBy.equals(getString(R.string.by_none))) {
			buttonNone.setChecked(true);
			buttonName.setChecked(false);
			buttonDate.setChecked(false);
		}
		else if (orderedBy.equals(getString(R.string.by_app_name))) {
			buttonNone.setChecked(false);
			buttonName.setChecked(true);
			buttonDate.setChecked(false);
		}
		else {
			buttonNone.setChecked(false);
			buttonName.setChecked(false);
			buttonDate.setChecked(true);
		}
		textViewTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Listeners are attached only after the initial setChecked calls, so setting the starting
		// state neither writes the preference nor closes the dialog.
		buttonNone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// isChecked is not consulted, so any check-state change on this button stores the
				// value, updates the row label and closes the dialog.
				AppUtils.setPrefString(Settings_Activity.this, "pref_ordered_by", getString(R.string.by_none));
				orderedByValue.setText(getString(R.string.by_none));
				dialog.dismiss();
			}
		});
		buttonName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppUtils.setPrefString(Settings_Activity.this, "pref_ordered_by", getString(R.string.by_app_name));
				orderedByValue.setText(getString(R.string.by_app_name));
				dialog.dismiss();
			}
		});
		buttonDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppUtils.setPrefString(Settings_Activity.this, "pref_ordered_by", getString(R.string.by_installation_date));
				orderedByValue.setText(getString(R.string.by_installation_date));
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void showAppColorDialog() {
		colorDialog = new Dialog(this);
		colorDialog.setContentView(R.layout.dialog_app_color);
		TextView textViewTitle = colorDialog.findViewById(R.id.textViewTitle);
		textViewTitle.setBackgroundColor(selectedColor);
		GridView colorGrid = colorDialog.findViewById(R.id.gridViewAppColor);
		// loadColors replaces both lists on each opening, so showing the dialog again does not add
		// duplicates; it must run before setAdapter because getCount reads colors.size().
		loadColors();
		colorGrid.setAdapter(colorAdapter);
		colorDialog.show();
	}

	// primary and dark colors share an index with the matching AppThemeForAll style
	private void loadColors() {
		colors = new ArrayList<Integer>();
		darkColors = new ArrayList<Integer>();
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary1));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark1));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary2));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark2));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary3));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark3));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary4));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark4));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary5));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark5));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary6));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark6));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary7));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark7));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary8));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark8));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary9));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark9));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary10));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark10));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary11));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark11));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary12));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark12));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary13));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark13));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary14));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark14));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary15));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark15));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary16));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark16));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary17));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark17));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary18));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark18));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary19));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark19));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary20));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark20));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary21));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark21));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary22));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark22));
		colors.add(ContextCompat.getColor(this, R.color.colorPrimary23));
		darkColors.add(ContextCompat.getColor(this, R.color.colorPrimaryDark23));
	}

	/**
	 * Grid adapter backed by the colors field; only getView and getCount matter here, as item
	 * lookups are not used.
	 */
	private BaseAdapter colorAdapter = new BaseAdapter() {
		@SuppressLint({"ViewHolder", "InflateParams"})
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so each cell
			// always carries its own position tag and listener.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_app_color_list_items, null);
			CircularImageView colorSwatch = convertView.findViewById(R.id.viewColor1);
			ImageView checkMark = convertView.findViewById(R.id.ImageViewColor1);
			// The position tag is how the shared click handler learns which swatch was tapped.
			convertView.setTag(position);
			colorSwatch.setImageDrawable(new ColorDrawable(colors.get(position)));
			// The Integer from the list is unboxed and compared by value with selectedColor. If
			// two palette entries share a color value, both show the check mark.
			if (colors.get(position) == selectedColor) {
				checkMark.setVisibility(View.VISIBLE);
			}
			else {
				checkMark.setVisibility(View.GONE);
			}
			// store the chosen color and restart the activity to apply its theme
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag indexes both lists, so the primary and dark colors written here are
					// always a matching pair.
					AppUtils.setPrefInt(Settings_Activity.this, "selected_app_color", colors.get((int) v.getTag()));
					AppUtils.setPrefInt(Settings_Activity.this, "selected_app_color_dark", darkColors.get((int) v.getTag()));
					// The index is what applyColorTheme reads on the next onCreate; for example,
					// tapping the fourth swatch stores 3, which later selects AppThemeForAll3.
					AppUtils.setPrefInt(Settings_Activity.this, "selected_app_color_number", (int) v.getTag());
					if (colorDialog.isShowing()) {
						colorDialog.dismiss();
					}
					// recreate() runs onCreate again, which rereads the new preferences and
					// applies the theme before inflating the layout.
					recreate();
				}
			});
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			// The grid is as large as the list loadColors built, 24 entries once filled.
			return colors.size();
		}
	};

	private void sendFeedbackEmail() {
		// ACTION_SENDTO with a mailto URI limits the targets to apps that handle email, addressed
		// to the support address from resources.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.support_email_id), null));
		intent.putExtra(Intent.EXTRA_SUBJECT, "Mail to " + getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(Intent.createChooser(intent, "Send email..."));
	}

	/**
	 * The stored index is checked against 0 through 23 in turn. If it is outside that range, no
	 * setTheme call runs and the activity keeps the theme it already has.
	 */
	private void applyColorTheme() {
		if (colorNumber == 0) {
			setTheme(R.style.AppThemeForAll);
		}
		if (colorNumber == 1) {
			setTheme(R.style.AppThemeForAll1);
		}
		if (colorNumber == 2) {
			setTheme(R.style.AppThemeForAll2);
		}
		if (colorNumber == 3) {
			setTheme(R.style.AppThemeForAll3);
		}
		if (colorNumber == 4) {
			setTheme(R.style.AppThemeForAll4);
		}
		if (colorNumber == 5) {
			setTheme(R.style.AppThemeForAll5);
		}
		if (colorNumber == 6) {
			setTheme(R.style.AppThemeForAll6);
		}
		if (colorNumber == 7) {
			setTheme(R.style.AppThemeForAll7);
		}
		if (colorNumber == 8) {
			setTheme(R.style.AppThemeForAll8);
		}
		if (colorNumber == 9) {
			setTheme(R.style.AppThemeForAll9);
		}
		if (colorNumber == 10) {
			setTheme(R.style.AppThemeForAll10);
		}
		if (colorNumber == 11) {
			setTheme(R.style.AppThemeForAll11);
		}
		if (colorNumber == 12) {
			setTheme(R.style.AppThemeForAll12);
		}
		if (colorNumber == 13) {
			setTheme(R.style.AppThemeForAll13);
		}
		if (colorNumber == 14) {
			setTheme(R.style.AppThemeForAll14);
		}
		if (colorNumber == 15) {
			setTheme(R.style.AppThemeForAll15);
		}
		if (colorNumber == 16) {
			setTheme(R.style.AppThemeForAll16);
		}
		if (colorNumber == 17) {
			setTheme(R.style.AppThemeForAll17);
		}
		if (colorNumber == 18) {
			setTheme(R.style.AppThemeForAll18);
		}
		if (colorNumber == 19) {
			setTheme(R.style.AppThemeForAll19);
		}
		if (colorNumber == 20) {
			setTheme(R.style.AppThemeForAll20);
		}
		if (colorNumber == 21) {
			setTheme(R.style.AppThemeForAll21);
		}
		if (colorNumber == 22) {
			setTheme(R.style.AppThemeForAll22);
		}
		if (colorNumber == 23) {
			setTheme(R.style.AppThemeForAll23);
		}
	}

	@Override
	public void onBackPressed() {
		// The incoming intent is returned as the result data with RESULT_OK before the activity
		// finishes.
		setResult(RESULT_OK, getIntent());
		finish();
		ActivityHelper.onActivityFinished();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar up arrow goes through the same path as the back button, and the
				// superclass handler still runs afterwards.
				onBackPressed();
				break;
			default:
		}
		return super.onOptionsItemSelected(item);
	}
}
