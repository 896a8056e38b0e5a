/*
 * Plain fields filled by Gson: config stays null when the response lacks it, and each star count
 * has its own message field.
 */
package app.milevex.api.models;

/** The rating prompt settings the server hands out (GET rating). */
public class RatingData {
    public Config config;

    public static class Config {
        public boolean enabled;
        public String firstMessage;
        public String repeatMessage;
        public String oneStarMessage;
        public String twoStarMessage;
        public String threeStarMessage;
        public String fourStarMessage;
        public String fiveStarMessage;
    }
}
