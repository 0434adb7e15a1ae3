package com.Sky.AR.data;

import android.content.Context;

import com.Sky.AR.object.CouponListModel;
import com.Sky.AR.object.ForceUpdateModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The app configuration from config.json's response, parsed by Gson (field names are the JSON
 * keys). Until the first answer arrives the singleton holds empty lists and objects, so screens
 * can read it before the fetch.
 */
public class ConfigData {
    static ConfigData mData;

    private List<String> splash_images = new ArrayList<>();
    private String home_bg_image;
    private SplashOnlineModel splash_online = new SplashOnlineModel();
    private String sun_set_time;
    private WeatherInfoModel weather_info = new WeatherInfoModel();
    private ForceUpdateModel force_update = new ForceUpdateModel();
    private List<String> tutorial_sequence_setting = new ArrayList<>();
    private String youtube_vdo_id_east = "";
    private String youtube_vdo_id_north = "";
    private String youtube_vdo_id_south = "";
    private String youtube_vdo_id_west = "";
    private CouponListModel coupon_list = new CouponListModel();

    public static ConfigData getInstance(Context ctx) {
        if (mData == null) {
            mData = new ConfigData();
        }
        return mData;
    }

    /** Takes over every field of a parsed answer. */
    public void setData(ConfigData data) {
        splash_images = data.splash_images;
        home_bg_image = data.home_bg_image;
        splash_online = data.splash_online;
        sun_set_time = data.sun_set_time;
        weather_info = data.weather_info;
        force_update = data.force_update;
        tutorial_sequence_setting = data.tutorial_sequence_setting;
        youtube_vdo_id_east = data.youtube_vdo_id_east;
        youtube_vdo_id_north = data.youtube_vdo_id_north;
        youtube_vdo_id_south = data.youtube_vdo_id_south;
        youtube_vdo_id_west = data.youtube_vdo_id_west;
        coupon_list = data.coupon_list;
    }

    /** Day, sunset and night images, in that order. */
    public List<String> getSplash_images() {
        return splash_images;
    }

    public String getHome_bg_image() {
        return home_bg_image;
    }

    public SplashOnlineModel getSplash_online() {
        return splash_online;
    }

    public String getSun_set_time() {
        return sun_set_time;
    }

    public WeatherInfoModel getWeather_info() {
        return weather_info;
    }

    public ForceUpdateModel getForce_update() {
        return force_update;
    }

    public List<String> getTutorial_sequence_setting() {
        return tutorial_sequence_setting;
    }

    /** "" when the zone has no video; likewise for the other three zones. */
    public String getYoutube_vdo_id_east() {
        return youtube_vdo_id_east;
    }

    public String getYoutube_vdo_id_north() {
        return youtube_vdo_id_north;
    }

    public String getYoutube_vdo_id_south() {
        return youtube_vdo_id_south;
    }

    public String getYoutube_vdo_id_west() {
        return youtube_vdo_id_west;
    }

    public CouponListModel getCoupon_list() {
        return coupon_list;
    }

    /** Times of day "HH:mm:ss" where the splash image changes. */
    public static class SplashOnlineModel {
        private String morning_time_android;
        private String sunset_time_android;
        private String evening_time_android;

        public String getMorning_time_android() {
            return morning_time_android;
        }

        public String getSunset_time_android() {
            return sunset_time_android;
        }

        public String getEvening_time_android() {
            return evening_time_android;
        }
    }

    public static class WeatherInfoModel {
        private String weather_id;

        public String getWeather_id() {
            return weather_id;
        }
    }
}
