package com.e.krishidesk;

import android.os.Bundle;

import ss.krishidesk.R;

/**
 * Only inflates its layout; it does not call getSupportActionBar().setDisplayHomeAsUpEnabled(true)
 * the way the other screens do.
 */
public class gpsLocationActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_location);


    }
}
