/*
 * Home screen whose two buttons share one click handler, which starts either the
 * system-applications list or the settings screen depending on the clicked view's id.
 */
package com.dev.apkshare;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Listeners are set after setContentView because findViewById searches the inflated
        // layout.
        findViewById(R.id.buttonSystemApplications).setOnClickListener(this);
        findViewById(R.id.buttonSettings).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other id starts nothing.
        switch (v.getId()) {
            case R.id.buttonSystemApplications:
                startActivity(new Intent(this, SystemApplicationsActivity.class));
                break;
            case R.id.buttonSettings:
                startActivity(new Intent(this, Settings_Activity.class));
                break;
        }
    }
}
