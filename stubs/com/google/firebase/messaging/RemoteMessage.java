// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): RemoteMessage.
// Made from a Bundle: "from" is the sender, "notification.title" and "notification.body" make the
// notification part (absent when neither is given), every other string extra is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_TITLE = "notification.title";
    public static final String EXTRA_BODY = "notification.body";

    private final String mFrom;
    private final Map<String, String> mData = new HashMap<>();
    private final Notification mNotification;

    public RemoteMessage(Bundle bundle) {
        mFrom = bundle.getString(EXTRA_FROM);
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals(EXTRA_FROM)
                    && !key.equals(EXTRA_TITLE) && !key.equals(EXTRA_BODY)) {
                mData.put(key, (String) value);
            }
        }
        String title = bundle.getString(EXTRA_TITLE);
        String body = bundle.getString(EXTRA_BODY);
        mNotification = title == null && body == null ? null : new Notification(title, body);
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    /** The notification part, or null when the message has only data. */
    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
