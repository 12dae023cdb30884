/*
 * Debug screen for choosing between two server presets and driving an ID-card reader by hand.
 * Selecting a radio button writes the site URL, socket URL and production flag into static
 * AppConfig fields that other screens read, such as EnableEquipmentActivity. onCreate wires the
 * listener and marks the button that matches the current site URL. It then initializes the
 * IdCardManager singleton once and binds the reader buttons to its methods.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.utils.IdCardManager;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.zikang.quickcheckcicada.R;

public class DebugConfigActivity extends AppCompatActivity {
    RadioGroup radioGroup;
    RadioButton productRadioButton;
    RadioButton devRadioButton;

    String TAG = "DebugConfigActivity";

    private RadioGroup.OnCheckedChangeListener listen = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Reads the group's current selection rather than checkedId; if nothing is checked the
            // id is -1, no case matches and AppConfig is left as it was.
            int checkedRadioButtonId = group.getCheckedRadioButtonId();

            switch (checkedRadioButtonId){
                case R.id.dev:
                    AppConfig.siteUrl = "http://203.0.113.10";
                    AppConfig.socketUrl = "ws://203.0.113.10";
                    AppConfig.productionMode = false;
                    LogUtils.logDebug(TAG, "JalvoVelConfig.serverURL = " + AppConfig.siteUrl);
                    break;
                case R.id.product:
                    AppConfig.siteUrl = "https://api.service.example";
                    AppConfig.socketUrl = "wss://api.service.example";
                    AppConfig.productionMode = true;
                    LogUtils.logDebug(TAG, "JalvoVelConfig.serverURL = " + AppConfig.siteUrl);
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_config);

        radioGroup = findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(listen);

        productRadioButton = findViewById(R.id.product);
        devRadioButton = findViewById(R.id.dev);

        // Only an exact match with the production URL selects the production button; any other
        // value selects the dev button. Because the listener is attached above, checking a button
        // here runs it, so AppConfig is rewritten to that button's preset.
        if (AppConfig.siteUrl.equals("https://api.service.example")){
            productRadioButton.setChecked(true);
            devRadioButton.setChecked(false);
        } else {
            productRadioButton.setChecked(false);
            devRadioButton.setChecked(true);
        }

        // The manager is initialized with this activity before any button can call it; each button
        // passes straight to one manager call, in whatever order the user presses them.
        IdCardManager idCardManager = IdCardManager.getInstance();
        idCardManager.init(this);

        Button openPort = findViewById(R.id.btn_connectdev);
        openPort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idCardManager.openPort();
            }
        });

        Button startFindIDCard = findViewById(R.id.btn_StartFindIDCard);
        startFindIDCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idCardManager.findCard();
            }
        });

        Button selectIDCard = findViewById(R.id.btn_SelectIDCard);
        selectIDCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idCardManager.selectCard();
            }
        });

        Button readBaseMsg = findViewById(R.id.btn_ReadBaseMsg);
        readBaseMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Button closePort = findViewById(R.id.btn_ClosePort);
        closePort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idCardManager.closePort();
            }
        });

    }
}
