package com.Sky.AR.settings;

/**
 * App settings and the keys the app stores and passes under. Preference keys and object keys are
 * all distinct; object keys are file names in the app's private files, so they hold no '/'.
 */
public final class Config {

    // API: the first try waits apiTimeout ms; each of the apiRetry retries waits twice as long.
    public static final int apiTimeout = 10000;
    public static final int apiRetry = 2;

    // The sky.api.base system property points the app at a stand-in server.
    public static String apiUrl(String path) { return System.getProperty("sky.api.base", "https://app.tower-deck.example/api/") + path; }

    // SharedPreferences file name (StorageHelper).
    public static final String store = "sky_ar_prefs";

    // Preference keys.
    public static final String lang = "lang";
    public static final String at_sky100 = "at_sky100";
    public static final String latestView = "latest_view";
    public static final String latestViewTs = "latest_view_ts";
    public static final String map_image_name = "map_image_name";
    public static final String currentDay = "current_day";
    public static final String welcome = "welcome";
    public static final String tutorial_frame = "tutorial_frame";

    // Object keys (StorageHelper.saveObject / readObject file names).
    public static final String fcm = "fcm_token";
    public static final String beacon = "beacon_list";
    public static final String viewE = "view_e";
    public static final String viewS = "view_s";
    public static final String viewW = "view_w";
    public static final String viewN = "view_n";
    public static final String clickQuestionnaire = "click_questionnaire";
    public static final String read = "read_coupon_list";
    public static final String coupon = "redeemed_coupon_list";
    public static final String survey = "answered_survey_list";
    public static final String tutorial_main = "tutorial_main";
    public static final String tutorial_map = "tutorial_map";
    public static final String tutorial_camera = "tutorial_camera";
    public static final String momentModifyDate = "moment_modify_date";

    // Intent extra and fragment argument keys.
    public static final String from = "from";
    public static final String position = "position";
    public static final String landmark_id = "landmark_id";
    public static final String tour_banner = "tour_banner";
    public static final String youtube_id = "youtube_id";

    // Width in px of one moment strip tile (tiles are twice as tall).
    public static final int imageScale = 300;

    // Analytics screen names.
    public static final String screenMainPage = "Main Page";
    public static final String screenMenuPage = "Menu Page";
    public static final String screenPostCard = "Post Card";
    public static final String screenTripAdvisorReviews = "TripAdvisor Reviews";
    public static final String screenAboutUs = "About Us";
    public static final String screenGeneralInformation = "General Information";
    public static final String screenTicketInformation = "Ticket Information";
    public static final String screenOpeningHours = "Opening Hours";
    public static final String screenGettingHere = "Getting Here";
    public static final String screenLatestNews = "Latest News";
    public static final String screenArFunMiniIcc = "AR Fun - Mini ICC";
    public static final String screenArFunIccTallestBuilding = "AR Fun - ICC Tallest Building";
    public static final String screenTourCam = "Tour Camera";
    public static final String screenTourMap = "Tour Map";
    public static final String screenMoment = "Moment";
    public static final String screenReward = "Reward";
    public static final String screenPhotoFrame = "Photo Frame";

    // Analytics event categories and actions.
    public static final String categoryReality = "Reality";
    public static final String categoryPassword = "Password";
    public static final String actionClick = "Click";
}
