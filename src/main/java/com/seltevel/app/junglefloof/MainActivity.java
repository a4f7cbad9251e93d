package com.seltevel.app.junglefloof;

import android.app.Activity;
import android.os.Bundle;

import com.seltevel.ads.adloader.AdLoader;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Activity requires super.onCreate to be called, or it throws.
        super.onCreate(savedInstanceState);
        // onCreate runs on the main thread, whose Looper the loader's update loop needs.
        AdLoader.init(this);
    }
}
