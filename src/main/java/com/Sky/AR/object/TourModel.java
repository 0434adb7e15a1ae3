package com.Sky.AR.object;

import java.util.ArrayList;
import java.util.List;

/**
 * One landmark of tour.json. tour_zone is "N", "E", "S" or "W"; the coordinates are kept as sent.
 */
public class TourModel {
    private String tour_id;
    private String tour_title;
    private String tour_icon;
    private String tour_zone;
    private String latitude;
    private String longitude;
    private String altitude;
    private List<SlideBannerModel> slide_banner = new ArrayList<>();

    public String getTour_id() {
        return tour_id;
    }

    public String getTour_title() {
        return tour_title;
    }

    public String getTour_icon() {
        return tour_icon;
    }

    public String getTour_zone() {
        return tour_zone;
    }

    public void setTour_zone(String tour_zone) {
        this.tour_zone = tour_zone;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAltitude() {
        return altitude;
    }

    public List<SlideBannerModel> getSlide_banner() {
        return slide_banner;
    }

    /** type "youtube" has a video id as value; any other type has an image URL. */
    public static class SlideBannerModel {
        private String type;
        private String value;

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }
}
