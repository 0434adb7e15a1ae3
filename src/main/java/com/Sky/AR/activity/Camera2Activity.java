package com.Sky.AR.activity;

import android.app.Activity;
import android.os.Bundle;

import com.Sky.AR.R;
import com.Sky.AR.fragment.Camera2Fragment;
import com.Sky.AR.fragment.FrameFragment;

/**
 * Photo-frame camera from API 22 on: the Camera2 preview (Camera2Fragment) above the frame strip
 * (FrameFragment).
 */
public class Camera2Activity extends BaseActivity {

    /** This screen while it is open, so PhotoFrameActivity can close it. */
    public static Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.activity_camera2);

        // Read by FrameFragment when it builds its adapter, so set before the fragments are added.
        FrameFragment.isFromCamera2 = true;
        if (savedInstanceState == null) {
            // The camera goes first: its ivFrame must exist before the strip binds frame 0 into it.
            getFragmentManager().beginTransaction()
                    .replace(R.id.camera_container, new Camera2Fragment())
                    .replace(R.id.frame_container, new FrameFragment())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mActivity == this) {
            mActivity = null;
        }
    }
}
