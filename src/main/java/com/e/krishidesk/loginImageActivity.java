/*
 * Entry screen with two buttons, both opening userRegisterValidation: the user button passes
 * user_type 1 and the vendor button passes user_type 2. Back opens homePageActivity.
 */
package com.e.krishidesk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ss.krishidesk.R;

import base.BaseActivity;

public class loginImageActivity extends BaseActivity {
    public Button mButton_user;
    public Button mButton_vendor;

    @Override
    public void onBackPressed() {
        // Neither finish() nor the superclass method is called, so this screen stays on the back
        // stack beneath the home page.
        Intent intent = new Intent(loginImageActivity.this, homePageActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_image);

        mButton_user = (Button) findViewById(R.id.btn_user);

        mButton_vendor = (Button) findViewById(R.id.btn_vendor);

        mButton_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(loginImageActivity.this, userRegisterValidation.class);
                intent.putExtra("user_type", 1);
                startActivity(intent);
            }
        });

        mButton_vendor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(loginImageActivity.this, userRegisterValidation.class);
                intent.putExtra("user_type", 2);
                startActivity(intent);
            }
        });

    }
}
