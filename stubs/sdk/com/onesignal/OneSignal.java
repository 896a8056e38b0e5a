// A plain stand-in for the OneSignal push SDK, which cannot be had here. Members keep the names the app calls.
package com.onesignal;

import android.content.Context;

/** Push notifications: init keeps the opened-handler; the host delivers a tap with openNotification. */
public class OneSignal {
    private static NotificationOpenedHandler openedHandler;

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static class OSNotificationOpenResult {
        public final OSNotification a;

        OSNotificationOpenResult(OSNotification notification) {
            a = notification;
        }
    }

    public static class OSNotification {
        public final OSNotificationPayload a;

        OSNotification(OSNotificationPayload payload) {
            a = payload;
        }
    }

    public static class OSNotificationPayload {
        public final String f;

        OSNotificationPayload(String launchUrl) {
            f = launchUrl;
        }
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        Builder(Context context) {
        }

        public Builder a(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder a(boolean unsubscribeWhenNotificationsAreDisabled) {
            return this;
        }

        public Builder a(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public void a() {
            openedHandler = handler;
        }
    }

    public static Builder n(Context context) {
        return new Builder(context);
    }

    /** The host's part: the user tapped a notification carrying launchUrl. Returns false when no handler is kept. */
    public static boolean openNotification(String launchUrl) {
        if (openedHandler == null)
            return false;
        openedHandler.notificationOpened(new OSNotificationOpenResult(new OSNotification(new OSNotificationPayload(launchUrl))));
        return true;
    }
}
