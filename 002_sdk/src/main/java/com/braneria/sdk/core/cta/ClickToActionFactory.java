/*
 * Chooses the click-to-action handler for an action URL by its scheme prefix, checked in a fixed
 * order, with ClickToDefault taking any URL whose prefix matches none of them.
 */
package com.braneria.sdk.core.cta;

public class ClickToActionFactory {

    private static final String TAG_CALENDAR = "calendar:";
    private static final String TAG_CALL = "tel:";
    private static final String TAG_CONTACT = "contact:";
    private static final String TAG_EMAIL = "mailto:";
    private static final String TAG_SMS = "sms:";
    private static final String TAG_FACEBOOK = "facebook:";
    private static final String TAG_TWITTER = "twitter:";

    public static AbstractClickToAction make(String url) {
        AbstractClickToAction action = null;

        try {
            if (url.startsWith(TAG_CALENDAR)) {
                action = new ClickToCalendar(url);
            } else if (url.startsWith(TAG_CALL)) {
                action = new ClickToCall(url);
            } else if (url.startsWith(TAG_CONTACT)) {
                action = new ClickToContact(url);
            } else if (url.startsWith(TAG_EMAIL)) {
                action = new ClickToEmail(url);
            } else if (url.startsWith(TAG_SMS)) {
                action = new ClickToSms(url);
            } else if (url.startsWith(TAG_FACEBOOK)) {
                action = new ClickToFacebook(url);
            } else if (url.startsWith(TAG_TWITTER)) {
                action = new ClickToTwitter(url);
            } else {
                action = new ClickToDefault(url);
            }
        } catch (ParseActionException e) {
            // When the matching handler fails to parse its URL, the factory falls back to
            // ClickToDefault; if that constructor throws too, make returns null, so callers must
            // handle a null action.
            try {
				action = new ClickToDefault(url);
			} catch (ParseActionException ignore) {
			}
        }
        return action;
    }
}
