// Stand-in for the AR camera screen: shows the route it was given as text.
package com.wikitude.samples;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SampleCamActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView route = new TextView(this);
        route.setText(getIntent().getStringExtra("categoryName") + "\n"
                + getIntent().getDoubleExtra("destLat", 0) + ", " + getIntent().getDoubleExtra("destLong", 0));
        setContentView(route);
    }
}
