package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderex.sdk.ElderexNotification;

/**
 * Something that happened in an area and that one of its rules reacts to: kind 1 is an entry, 2
 * an exit. The notification is filled when the rule decides to notify. An event travels in
 * intents (a notification's custom action), so it is Parcelable: the area, the rule's id and
 * data, the kind and the notification go into the parcel.
 */
public abstract class ElderexEvent implements Parcelable {

    private final ElderexArea area;
    private final ElderexRule rule;
    private final int eventKind;
    private final ElderexNotification notification = new ElderexNotification();

    protected ElderexEvent(ElderexArea area, ElderexRule rule, int eventKind) {
        this.area = area;
        this.rule = rule;
        this.eventKind = eventKind;
    }

    protected ElderexEvent(Parcel in) {
        area = in.readParcelable(ElderexEvent.class.getClassLoader());
        rule = new ElderexRule(in.readString(), in.readString());
        rule.setArea(area);
        eventKind = in.readInt();
        notification.setTitle(in.readString());
        notification.setShortText(in.readString());
        String payload = in.readString();
        notification.setPayload(payload == null ? null : ElderexRule.Action.parseJson(payload));
        notification.setBigIconUrl(in.readString());
        notification.setWebPageUrl(in.readString());
        notification.setPassbookUrl(in.readString());
        notification.setDeepLinkUrl(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(area, flags);
        dest.writeString(rule.id());
        dest.writeString(rule.json());
        dest.writeInt(eventKind);
        dest.writeString(notification.getTitle());
        dest.writeString(notification.getShortText());
        dest.writeString(notification.getPayload() == null ? null : notification.getPayload().toString());
        dest.writeString(notification.getBigIconUrl());
        dest.writeString(notification.getWebPageUrl());
        dest.writeString(notification.getPassbookUrl());
        dest.writeString(notification.getDeepLinkUrl());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ElderexArea area() {
        return area;
    }

    public ElderexRule rule() {
        return rule;
    }

    /** 1 entry, 2 exit. */
    public int eventKind() {
        return eventKind;
    }

    public ElderexNotification notification() {
        return notification;
    }

    @Override
    public String toString() {
        return String.format("(%s (kind %d) (area %s) (rule %s))", getClass().getSimpleName(), eventKind, area == null ? null : area.id(), rule.id());
    }
}
