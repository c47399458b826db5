package com.briraro.managerhrs.activity;

import a.b.c.h;

import android.os.Bundle;

import com.briraro.managerhrs.R;

public class LoadActivity extends h {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen only shows the load layout.
        setContentView(R.layout.activity_load);
    }
}
