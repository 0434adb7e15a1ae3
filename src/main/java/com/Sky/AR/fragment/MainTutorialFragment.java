/*
 * Shows one page of a seven-page tutorial: the page index from the arguments picks a picture, a
 * title and a text. Only the last page shows a skip control, which closes the host activity. Each
 * page is a separate instance, so the index must be placed in the arguments under Config.position
 * before the view is created.
 */
package com.Sky.AR.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Sky.AR.R;
import com.Sky.AR.settings.Config;

import helper.ImageHelper;

public class MainTutorialFragment extends BaseFragment {

    String LOG_TAG = getClass().getName();

    int position;
    Bitmap bp;
    String title, text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial_main, container, false);

        // getInt returns 0 when the key is absent, so a missing argument shows the first page.
        position = getArguments().getInt(Config.position);
        Log.e(LOG_TAG, "position :   " + position);

        // Indexes map one to one to resource sets: 0 picks tutorial_main_1 and its title, and so
        // on up to 6, which picks tutorial_main_7. Any other value matches no branch, so bp, title
        // and text stay null and the views are left empty.
        if (position == 0) {
            bp = ImageHelper.getInstance().getResizeRes(getActivity(), R.drawable.tutorial_main_1);
            title = getString(R.string.tutorial_main_title_1);
            text = getString(R.string.tutorial_main_1);
        } else if (position == 1) {
            bp = ImageHelper.getInstance().getResizeRes(getActivity(), R.drawable.tutorial_main_2);
            title = getString(R.string.tutorial_main_title_2);
            text = getString(R.string.tutorial_main_2);
        } else if (position == 2) {
            bp = ImageHelper.getInstance().getResizeRes(getActivity(), R.drawable.tutorial_main_3);
            title = getString(R.string.tutorial_main_title_3);
            text = getString(R.string.tutorial_main_3);
        } else if (position == 3) {
            bp = ImageHelper.getInstance().getResizeRes(getActivity(), R.drawable.tutorial_main_4);
            title = getString(R.string.tutorial_main_title_4);
            text = getString(R.string.tutorial_main_4);
        } else if (position == 4) {
            bp = ImageHelper.getInstance().getResizeRes(getActivity(), R.drawable.tutorial_main_5);
            title = getString(R.string.tutorial_main_title_5);
            text = getString(R.string.tutorial_main_5);
        } else if (position == 5) {
            bp = ImageHelper.getInstance().getResizeRes(getActivity(), R.drawable.tutorial_main_6);
            title = getString(R.string.tutorial_main_title_6);
            text = getString(R.string.tutorial_main_6);
        } else if (position == 6) {
            bp = ImageHelper.getInstance().getResizeRes(getActivity(), R.drawable.tutorial_main_7);
            title = getString(R.string.tutorial_main_title_7);
            text = getString(R.string.tutorial_main_7);
        }

        // INVISIBLE rather than GONE keeps the skip control's space in the layout, so the pages
        // line up whether or not it shows.
        if (position == 6) {
            v.findViewById(R.id.tv_skip).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.tv_skip).setVisibility(View.INVISIBLE);
        }

        ((ImageView) v.findViewById(R.id.iv_photo)).setImageBitmap(bp);
        ((TextView) v.findViewById(R.id.tv_title)).setText(title);
        ((TextView) v.findViewById(R.id.tv_text)).setText(text);

        v.findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // overridePendingTransition is called after finish so that the fade replaces the
                // default exit animation.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        return v;
    }
}
