/*
 * Shows the activity_load layout and nothing more.
 */
package com.briraro.managerhrs.activity;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;

import com.briraro.managerhrs.R;

public class LoadActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
    }
}
