package com.Sky.AR.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The moments from moment_detail.json's response. Each image is at middle_url_prefix or
 * big_url_prefix followed by its file name. moment_date is in epoch seconds; a new modify_date
 * means the images changed.
 */
public class MomentDetailsData {
    static MomentDetailsData mData;

    private double modify_date;
    private double moment_date;
    private String middle_url_prefix;
    private String big_url_prefix;
    private List<String> image_file_name = new ArrayList<>();

    public static MomentDetailsData getInstance(Context ctx) {
        if (mData == null) {
            mData = new MomentDetailsData();
        }
        return mData;
    }

    public void setData(MomentDetailsData data) {
        modify_date = data.modify_date;
        moment_date = data.moment_date;
        middle_url_prefix = data.middle_url_prefix;
        big_url_prefix = data.big_url_prefix;
        image_file_name = data.image_file_name;
    }

    public double getModify_date() {
        return modify_date;
    }

    public double getMoment_date() {
        return moment_date;
    }

    public String getMiddle_url_prefix() {
        return middle_url_prefix;
    }

    public String getBig_url_prefix() {
        return big_url_prefix;
    }

    public List<String> getImage_file_name() {
        return image_file_name;
    }
}
