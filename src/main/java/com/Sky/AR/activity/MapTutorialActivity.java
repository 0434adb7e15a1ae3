/*
 * Plays a tutorial animation built from the configured image sequence. The first press of start
 * hides the animation and shows a tutorial overlay; any later press, or a tap on that overlay,
 * closes the screen.
 */
package com.Sky.AR.activity;

import android.os.Bundle;
import android.view.View;

import com.Sky.AR.R;
import com.Sky.AR.data.ConfigData;
import com.Sky.AR.settings.Config;
import com.Sky.AR.view.SequenceImageView;

import helper.StorageHelper;

public class MapTutorialActivity extends BaseActivity {

    SequenceImageView ivSequence;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_map);
        ivSequence = (SequenceImageView) findViewById(R.id.iv_sequence);
        // The configured list is copied into an array of the same size, which is the form the
        // sequence view takes.
        String[] sequenceUris = new String[ConfigData.getInstance(this).getTutorial_sequence_setting().size()];
        sequenceUris = ConfigData.getInstance(this).getTutorial_sequence_setting().toArray(sequenceUris);

        ivSequence.setImageSequence(sequenceUris);
        findViewById(R.id.tv_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null stored value marks the first press. Saving "yes" makes every later press,
                // even on a new visit, close the screen at once.
                if (StorageHelper.getInstance(MapTutorialActivity.this).readObject(Config.tutorial_map) == null) {
                    StorageHelper.getInstance(MapTutorialActivity.this).saveObject(Config.tutorial_map, "yes");
                    ivSequence.setVisibility(View.GONE);
                    findViewById(R.id.tv_start).setVisibility(View.GONE);
                    findViewById(R.id.layout_tutorial).setVisibility(View.VISIBLE);
                } else
                    close();

            }
        });
        findViewById(R.id.layout_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    void close() {
        // Finishes with a fade in place of the default transition.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
