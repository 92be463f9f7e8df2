package com.e.krishidesk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import base.BaseActivity;
import ss.krishidesk.R;

/**
 * Settings, opened from the toolbar of MainActivity and homePageActivity: links to the terms and
 * conditions, the FAQ and the contact details. Those screens come back here on Back.
 */
public class SettingsActivity extends BaseActivity {
    public Button termsButton, faqButton, contactButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The Up arrow is handled by onSupportNavigateUp, which behaves as Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        termsButton = (Button) findViewById(R.id.settings_terms);
        faqButton = (Button) findViewById(R.id.settings_faq);
        contactButton = (Button) findViewById(R.id.settings_contactus);

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // termsAndConditionsActivity returns to registration when this flag is "register"
                // (left there by userRegisterValidation), and to settings for any other value.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("tac", Context.MODE_PRIVATE).edit();
                editor.putString("terms_and_condition", "settings");
                // commit writes synchronously, so the flag is stored before
                // termsAndConditionsActivity reads it.
                editor.commit();
                startActivity(new Intent(SettingsActivity.this, termsAndConditionsActivity.class));
            }
        });

        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, faqActivity.class));
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, contactusActivity.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Like the other screens the home page opens, the "home" value in Pref_activity picks the
        // screen to return to: the home page, else MainActivity.
        ActivityStack.clear();
        // clear finishes this screen too, so a fresh home page or MainActivity is started. When
        // the value is unset or anything but "home", MainActivity opens.
        if ("home".equals(getSharedPreferences("Pref_activity", MODE_PRIVATE).getString("home", ""))) {
            startActivity(new Intent(this, homePageActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the Up event as handled.
        onBackPressed();
        return true;
    }
}
