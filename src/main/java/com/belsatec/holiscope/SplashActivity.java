/*
 * Decides where the app starts without showing a layout of its own. If user_name is stored in the
 * default shared preferences, it starts LocationService and opens MainActivity. If no user_name is
 * stored, it opens LoginActivity instead.
 */
package com.belsatec.holiscope;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    SharedPreferences mSharedPreference;
    String user_name;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startApp();
    }

    private void startApp() {
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        user_name = mSharedPreference.getString("user_name", null);
        if (user_name != null) {
            startService(new Intent(this, LocationService.class));
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Finishing takes the splash off the back stack, so pressing Back on the next screen
            // does not return here. The transition override applies to that switch of screens.
            finish();

            overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);
        } else {

            startActivity(new Intent(this, LoginActivity.class));

            overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);

            finish();
        }
    }

}
