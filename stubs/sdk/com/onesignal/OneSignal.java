// A plain stand-in for the OneSignal push SDK, which cannot be had here.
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
        public final OSNotification notification;

        OSNotificationOpenResult(OSNotification notification) {
            this.notification = notification;
        }
    }

    public static class OSNotification {
        public final OSNotificationPayload payload;

        OSNotification(OSNotificationPayload payload) {
            this.payload = payload;
        }
    }

    public static class OSNotificationPayload {
        public final String launchURL;

        OSNotificationPayload(String launchUrl) {
            launchURL = launchUrl;
        }
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        Builder(Context context) {
        }

        /**
         * Ignored here; in the OneSignal SDK it sets how notifications that arrive while the app
         * is open are shown.
         */
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribeWhenNotificationsAreDisabled) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        /**
         * Only keeps the handler; the OneSignal SDK's init also registers the device for push.
         */
        public void init() {
            openedHandler = handler;
        }
    }

    public static Builder startInit(Context context) {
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
