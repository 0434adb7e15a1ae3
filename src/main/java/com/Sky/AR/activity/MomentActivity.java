/*
 * Plays a moment's photos as an auto-scrolling horizontal strip. A background loop asks the UI
 * thread to scroll the RecyclerView, and the scroll listener turns the total offset into a photo
 * index that changeImage shows along with the counter and control icon. isScrollEnable and isTouch
 * are shared between the UI thread and that loop and gate every scroll step. A first touch, the
 * control button, a tap on the photo or onPause can clear isScrollEnable. Reaching the last photo
 * switches the control to replay, which restarts the activity.
 */
package com.Sky.AR.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Sky.AR.R;
import com.Sky.AR.Until.Prefs;
import com.Sky.AR.adapter.MomentAdapter;
import com.Sky.AR.data.MomentDetailsData;
import com.Sky.AR.fragment.MomentFragment;
import com.Sky.AR.settings.Config;

import helper.AnalyticsHelper;
import helper.DateHelper;

public class MomentActivity extends BaseActivity {

    RecyclerView mRecyclerView;
    /**
     * Sum of every dx seen by onScrolled, which is the strip's horizontal offset from its start in
     * pixels.
     */
    int overallXScroll = 0;
    /**
     * Starts at -1, so the first position changeImage computes always counts as a change.
     */
    int lastPosition = -1;
    /**
     * Half of Config.imageScale; changeImage treats two of these as one item step.
     */
    int itemHalfWidth;
    volatile boolean isScrollEnable = true;
    boolean isStop = false;
    volatile boolean isTouch = false;
    boolean replay = false;
    ImageView ivPhoto;
    TextView tvStart, tvCurrent, tvEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment);
        Prefs.putBoolean(MomentActivity.class.getName(), true);
        AnalyticsHelper.getInstance().setScreenTracker(Config.screenMoment);
        itemHalfWidth = Config.imageScale / 2;

        ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        tvStart = (TextView) findViewById(R.id.tv_start);
        tvCurrent = (TextView) findViewById(R.id.tv_current);
        tvEnd = (TextView) findViewById(R.id.tv_end);
        TextView tvDate = (TextView) findViewById(R.id.tv_date);
        // The stored date is a double, and it is truncated to long before being formatted with the
        // date_format pattern.
        double date = MomentDetailsData.getInstance(this).getMoment_date();
        long lDate = (long) date;
        tvDate.setText(DateHelper.getInstance().convertToString(lDate, getString(R.string.date_format)));
        tvStart.setText("1");
        // The end label shows the number of image file names, the same count that changeImage
        // clamps against.
        tvEnd.setText((MomentDetailsData.getInstance(this).getImage_file_name().size() + ""));


        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(new MomentAdapter(this));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //dx,dy表示横向、纵向滑动的方向，>0 向右或者向下滑动，＜0向左或者向上滑动
                overallXScroll = overallXScroll + dx;
                int realX = overallXScroll;
                Log.i(LOG_TAG, "dx :   " + dx);
                Log.i(LOG_TAG, "overallXScroll :   " + overallXScroll);
                changeImage(realX);
            }
        });
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Once paused, touches fall through to the RecyclerView so the user can drag it by
                // hand, and the drag still moves the photo through onScrolled.
                if (!isScrollEnable)
                    return false;
                // While playing, the first touch pauses and is consumed, so it does not start a
                // drag. isTouch stays true until the control button resumes.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isTouch = true;
                    isScrollEnable = false;
                    ((ImageView) findViewById(R.id.iv_control)).setImageResource(R.drawable.play);
                    stopScroll();
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.iv_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // At the end, the control restarts the screen as a fresh instance with no
                // transition, which resets the offset and position to their starting values.
                if (replay) {
                    startActivity(new Intent(MomentActivity.this, MomentActivity.class));
                    finish();
                    overridePendingTransition(0, 0);
                } else if (!isScrollEnable) {
                    isTouch = false;
                    ((ImageView) v).setImageResource(R.drawable.pause);
                    isScrollEnable = true;
                    startScroll();

                } else {
                    ((ImageView) v).setImageResource(R.drawable.play);
                    isScrollEnable = false;
                    stopScroll();
                }

            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });
        scrollHandler.postDelayed(scrollRunnable, 1000);
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageView) findViewById(R.id.iv_control)).setImageResource(R.drawable.play);
                isScrollEnable = false;
                stopScroll();
                // Uses lastPosition as set by changeImage, so the zoomed image is the one on
                // screen. The big URL is the prefix followed by that file name.
                ZoomImageActivity.mUrl = MomentDetailsData.getInstance(MomentActivity.this).getBig_url_prefix() + MomentDetailsData.getInstance(MomentActivity.this).getImage_file_name().get(lastPosition);
                startActivity(new Intent(MomentActivity.this, ZoomImageActivity.class));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the replay icon when paused at the end, so coming back still offers replay.
        if (!replay)
            ((ImageView) findViewById(R.id.iv_control)).setImageResource(R.drawable.play);
        isScrollEnable = false;
        stopScroll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes only a start of the loop that is still pending; a loop that has started ends by
        // itself once isFinishing() turns true.
        scrollHandler.removeCallbacks(scrollRunnable);
    }

    Handler scrollHandler = new Handler();
    Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {

            // Polls every 30 ms. On each tick, while playing and untouched, the UI thread scrolls
            // by 6 half-widths, which is three items.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop runs on its own thread until the activity finishes. It keeps
                    // ticking while paused and checks the flags on every tick.
                    while (!isFinishing()) {
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (isScrollEnable && !isTouch)
                            runOnUiThread(scrollStep);
                    }
                }
            }).start();

        }
    };

    Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            // Checked again here, as a pause may have come in since the tick.
            if (isScrollEnable && !isTouch)
                mRecyclerView.smoothScrollBy(itemHalfWidth * 6, 0);
        }
    };

    public void changeImage(int x) {
        // Divides the offset by the item width and rounds down. With a half width of 100, an
        // offset of 450 gives 450 / 200 = 2, the third photo. Offsets past the end clamp to the
        // last index.
        int position = x / (itemHalfWidth * 2);
        if (position >= MomentDetailsData.getInstance(this).getImage_file_name().size())
            position = MomentDetailsData.getInstance(this).getImage_file_name().size() - 1;
        // Only a change of position updates the views, so repeated scroll callbacks within one
        // item do nothing.
        if (lastPosition != position) {
            lastPosition = position;
            Log.i(LOG_TAG, "position :   " + position);
            tvCurrent.setText((position + 1) + "");
            displayImage(position);
            // The last photo turns the control into replay. Any other position shows play or pause
            // to match isScrollEnable and clears replay, so scrolling back by hand undoes it.
            if (position == MomentDetailsData.getInstance(this).getImage_file_name().size() - 1) {
                ((ImageView) findViewById(R.id.iv_control)).setImageResource(R.drawable.replay);
                replay = true;
            } else {
                if (!isScrollEnable)
                    ((ImageView) findViewById(R.id.iv_control)).setImageResource(R.drawable.play);
                else
                    ((ImageView) findViewById(R.id.iv_control)).setImageResource(R.drawable.pause);
                replay = false;
            }
        }
    }

    public void displayImage(int position) {
        // bmList is indexed the same way as the file names, so it needs a bitmap for every
        // position.
        ivPhoto.setImageBitmap(MomentFragment.bmList.get(position));
    }

    public void startScroll() {
        isStop = false;
    }

    public void stopScroll() {
        // Also halts a smooth scroll that is already in flight, not just future steps.
        isStop = true;
        mRecyclerView.stopScroll();
    }
}
