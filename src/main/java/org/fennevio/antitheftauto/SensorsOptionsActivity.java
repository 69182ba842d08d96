/*
 * Shows and edits two stored settings, the zone radius and the sensitivity, through two seek bars.
 * Settings are loaded from shared preferences when the screen opens and set each bar's start
 * position. Each bar's touch listener saves only when the finger lifts: it calls ReadSettings,
 * sets its one field, then calls SaveSettings. The radius bar maps progress p to p+20 metres;
 * sensitivity is stored as twice the progress.
 */
package org.fennevio.antitheftauto;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class SensorsOptionsActivity extends Activity {

    private Button BackBtn;

    private SeekBar MinRadiusSeekBar;
    private SeekBar SensivitySeekBar;
    private TextView MinRadiusTextView;

    public Settings GlobalSettings;
    
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_options_sensors);

        GlobalSettings = new Settings(getSharedPreferences("antitheftauto_settings", Context
                .MODE_PRIVATE));

        SensivitySeekBar = (SeekBar)findViewById(R.id.SensivitySeekBar);

        MinRadiusSeekBar = (SeekBar)findViewById(R.id.MinRadiusSeekBar);

        MinRadiusTextView = (TextView)findViewById(R.id.MinRadiusTextView);

        MinRadiusTextView.setText(getResources().getText(R.string.ZoneRadius).toString() + GlobalSettings.MaxDist +
                getResources().getText(R.string.Metres).toString());
        // The radius bar is offset by 20, so a stored MaxDist of 100 puts the bar at progress 80.
        MinRadiusSeekBar.setProgress(GlobalSettings.MaxDist-20);
        // Sensivity is stored as twice the bar progress.
        SensivitySeekBar.setProgress(GlobalSettings.Sensivity/2);

        // Read Back Button
        BackBtn=(Button)findViewById(R.id.back_btn);
        // Attach a listener to back button
        BackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    // Returning false from the listener leaves the event to the SeekBar, so the bar still moves
    // while its value is saved on lift.
    SensivitySeekBar.setOnTouchListener(new View
            .OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            // Loading halves with integer division, so an odd stored sensitivity of 7 shows
            // progress 3 and is saved back as 6 after the next touch.
            switch (action) {
                case MotionEvent.ACTION_UP:
                    // Read Settings
                    GlobalSettings.ReadSettings();

                    // Set Sensivity
                    GlobalSettings.Sensivity =
                            SensivitySeekBar.getProgress()*2;

                    // Save settings
                    GlobalSettings.SaveSettings();
            }
            return false;
        }
    });
    MinRadiusSeekBar.setOnTouchListener(new View
            .OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The label is refreshed on every touch event, so it follows the drag before anything
            // is saved; progress 30 shows 50 metres.
            MinRadiusTextView.setText(getResources().getText(R.string.ZoneRadius).toString() +
                    (MinRadiusSeekBar.getProgress()+20) + getResources().getText(R.string.Metres).toString());
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    // Read Settings
                    GlobalSettings.ReadSettings();

                    // Set Zone Radius
                    GlobalSettings.MaxDist = MinRadiusSeekBar.getProgress()+20;

                    // Save settings
                    GlobalSettings.SaveSettings();

                    // After saving, the label is rebuilt from the saved MaxDist rather than from
                    // the bar.
                    MinRadiusTextView.setText(getResources().getText(R.string.ZoneRadius).toString() +
                            GlobalSettings.MaxDist + getResources().getText(R.string.Metres).toString());
            }
            return false;
        }
    });


    }

    @Override
    public void onDestroy() {


        // Destroy the activity
        super.onDestroy();
    }
}
