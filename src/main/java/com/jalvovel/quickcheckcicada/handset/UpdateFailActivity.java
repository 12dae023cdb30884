/*
 * Screen that only shows the activity_update_fail layout; it keeps no state and reads nothing from
 * the intent that started it.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.os.Bundle;

import com.zikang.quickcheckcicada.R;

public class UpdateFailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_fail);
    }
}
