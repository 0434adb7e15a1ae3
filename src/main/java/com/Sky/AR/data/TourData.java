package com.Sky.AR.data;

import android.content.Context;

import com.Sky.AR.object.TourModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The landmarks from tour.json's response: {"tours": {"N": [...], "E": [...], "S": [...],
 * "W": [...]}}. Until the first answer arrives the lists are empty.
 */
public class TourData {
    static TourData mData;

    private ToursModel tours = new ToursModel();

    public static TourData getInstance(Context ctx) {
        if (mData == null) {
            mData = new TourData();
        }
        return mData;
    }

    public void setData(TourData data) {
        tours = data.tours;
    }

    public ToursModel getTours() {
        return tours;
    }

    public static class ToursModel {
        private List<TourModel> N = new ArrayList<>();
        private List<TourModel> E = new ArrayList<>();
        private List<TourModel> S = new ArrayList<>();
        private List<TourModel> W = new ArrayList<>();

        private transient List<TourModel> all = new ArrayList<>();

        public List<TourModel> getN() {
            return N;
        }

        public List<TourModel> getE() {
            return E;
        }

        public List<TourModel> getS() {
            return S;
        }

        public List<TourModel> getW() {
            return W;
        }

        /** Every zone's landmarks, N, E, S then W, as of the last setAll. */
        public List<TourModel> getAll() {
            return all;
        }

        /** Rebuilds all from the zone lists and marks each landmark with its list's zone. */
        public void setAll() {
            List<TourModel> merged = new ArrayList<>();
            add(merged, N, "N");
            add(merged, E, "E");
            add(merged, S, "S");
            add(merged, W, "W");
            all = merged;
        }

        private static void add(List<TourModel> merged, List<TourModel> zone, String code) {
            if (zone == null) {
                return;
            }
            for (TourModel model : zone) {
                model.setTour_zone(code);
                merged.add(model);
            }
        }
    }
}
