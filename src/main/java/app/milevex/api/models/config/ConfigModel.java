/*
 * Gson maps the server's config JSON onto these public fields by name, so renaming a field changes
 * which JSON key it reads. Absent keys leave objects null, ints 0 and booleans false. Nested
 * classes group the sections: info (with categories, privacy URL and prompts), ad and interstitial
 * settings, feature switches, links, the audio and video extractor lists, and app metadata.
 */
package app.milevex.api.models.config;

import app.milevex.model.Extractor;

import java.util.List;

/** The remote configuration the server hands out at start (AppContext.config). */
public class ConfigModel {
    public int mode;
    public Info info;
    public Ads ads;
    public Interstitial interstitial;
    public Features features;
    public Links links;
    public Extractors extractors;
    public AppInfo appInfo;

    public static class Info {
        public List<Category> categories;
        public String privacyUrl;
        public PromoBanner promoBanner;
        public PromoPopup updatePopup;
        public int latestVersion;
        public List<PromoItem> promos;
    }

    public static class Category {
        public String name;
        public String url;
    }

    public static class Ads {
        public String publisherId;
        public String interstitialType;
        public String interstitialUrl;
        public String interstitialId;
        public long interstitialFrequency;
        public String appId;
        public String popupInterstitialId;
        public String bannerId;
        public String bannerImageUrl;
        public String bannerClickUrl;
    }

    public static class Interstitial {
        public int provider;
    }

    public static class Features {
        public ExternalPlayer externalPlayer;
        public boolean downloadsDisabled;
        public boolean mp4Enabled;
        public boolean watchEnabled;
    }

    public static class ExternalPlayer {
        public String packageName;
        public String title;
        public String message;
        public String hint;
        public String positiveText;
        public String negativeText;
    }

    public static class Links {
        public String supportUrl;
        public String promoUrl;
    }

    public static class Extractors {
        public List<Extractor> audioExtractors;
        public List<Extractor> videoExtractors;
    }

    public static class AppInfo {
        public String passCode;
        public String packageName;
        public String versionName;
        public String apiUrl;
    }

    /** The texts and buttons of a prompt, shared by the banner, the update popup and the promos. */
    public static class PromptModel {
        public String title;
        public String message;
        public boolean dismissible;
        public String negativeText;
        public String positiveText;
        public boolean negativeVisible;
    }

    /**
     * Gson also fills the fields inherited from PromptModel, because it reads superclass fields
     * along with packageName.
     */
    public static class PromoBanner extends PromptModel {
        public String packageName;
    }

    /**
     * Has exactly the PromptModel fields, under its own type for updatePopup.
     */
    public static class PromoPopup extends PromptModel {
    }

    public static class PromoItem extends PromptModel {
        public int id;
        public boolean requiresAds;
        public String action;
        public String target;
        public String packageName;
        public String frequency;
        public VersionRule versionRule;
    }

    public static class VersionRule {
        public String operator;
        public int version;
    }

    /**
     * title is fixed at construction, while id is 0 until setId is called. No ConfigModel field
     * has this type, so Gson never fills it from the config.
     */
    public static class MenuItemModel {
        public int id;
        public final String title;

        public MenuItemModel(String title) {
            this.title = title;
        }

        public void setId(int id) {
            this.id = id;
        }
    }
}
