package com.elderex.sdk;

import org.json.JSONObject;

/**
 * The content of an event's notification, filled from the rule's action (or from the server's
 * answer) just before the user is notified.
 */
public class ElderexNotification {

    private String title;
    private String shortText;
    private JSONObject payload;
    private String bigIconUrl;
    private String webPageUrl;
    private String passbookUrl;
    private String deepLinkUrl;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getShortText() { return shortText; }
    public void setShortText(String shortText) { this.shortText = shortText; }

    /** The rule's whole notification object: alertTitle, alertBody, bigIconUrl and the app's own fields. */
    public JSONObject getPayload() { return payload; }
    public void setPayload(JSONObject payload) { this.payload = payload; }

    public String getBigIconUrl() { return bigIconUrl; }
    public void setBigIconUrl(String bigIconUrl) { this.bigIconUrl = bigIconUrl; }

    public String getWebPageUrl() { return webPageUrl; }
    public void setWebPageUrl(String webPageUrl) { this.webPageUrl = webPageUrl; }

    public String getPassbookUrl() { return passbookUrl; }
    public void setPassbookUrl(String passbookUrl) { this.passbookUrl = passbookUrl; }

    public String getDeepLinkUrl() { return deepLinkUrl; }
    public void setDeepLinkUrl(String deepLinkUrl) { this.deepLinkUrl = deepLinkUrl; }
}
