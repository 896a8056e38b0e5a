/*
 * Runs the main screen of a media player and downloader. In online mode it needs a loaded config
 * and otherwise sends the user back to EntryActivity. When the config is present, onCreate sets up
 * the downloader, extractor, Navigator, billing listeners, push notifications, toolbar and both
 * drawers. It then fills the left-drawer menu with numeric ids and shows a first fragment. One
 * click listener switches on those ids to swap fragments into fragmentContainer or open dialogs.
 * Ads start only after consent handling calls PurchaseManager.initializeAds, which leads to
 * onAdsInitialized; promos that need ads wait in pendingPopups until then. Activity-private
 * SharedPreferences hold the interstitial counter, the rating state, the download count and the
 * per-promo shown flags.
 */
package app.milevex.player;

import app.milevex.AppContext;
import app.milevex.EntryActivity;
import app.milevex.PrivacyActivity;
import aab.descargarmusica.R;
import app.milevex.ads.InterstitialAds;
import app.milevex.api.ApiClient;
import app.milevex.api.models.RatingData;
import app.milevex.api.models.config.ConfigModel;
import app.milevex.billing.PurchaseManager;
import app.milevex.dialogs.ConfirmDialog;
import app.milevex.dialogs.ContactDialog;
import app.milevex.dialogs.PurchaseDialog;
import app.milevex.dialogs.RatingDialog;
import aab.descargarmusica.download.DownloadManager;
import aab.milevex.fragments.InfoItemsFragment;
import aab.milevex.fragments.ListsFragment;
import aab.descargarmusica.navigation.Navigator;
import app.milevex.network.Downloader;
import app.milevex.network.Extractor;
import app.milevex.util.AdViewLoader;
import aab.descargarmusica.util.ImageLoader;
import app.milevex.util.PermissionUtils;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.onesignal.OneSignal;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;


import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public final class MainActivity extends PlayerActivity
        implements Navigator.PlayerListener, PurchaseManager.PurchaseListener, PurchaseManager.PurchaseStateListener {
    /**
     * Bound in onCreate only when online; in offline mode this and the other ad views below stay
     * null.
     */
    public TextView downloadsView;
    /**
     * Created in onAdsInitialized only when an interstitial id is configured, and not loaded
     * there. showInterstitialIfDue loads it, and its listener shows the ad as soon as loading
     * finishes.
     */
    public InterstitialAd interstitialAd;
    /**
     * Holds the most recent rating request, from either the rate menu item or showStartupPrompts.
     * A new assignment replaces the stored reference, and onDestroy disposes whichever one is
     * stored then.
     */
    protected Disposable ratingDisposable;
    /**
     * Zero-row cursor swapped in to clear suggestions for short queries. Its "_id" column is the
     * one CursorAdapter requires, and "query" is the column the adapter maps to text1.
     */
    private final MatrixCursor emptyQueryCursor =
            new MatrixCursor(new String[]{"_id", "query"});
    /**
     * Built in onCreate with a null cursor; suggestion results replace the cursor through
     * swapCursor.
     */
    private SimpleCursorAdapter suggestionsAdapter;
    /**
     * Assigned in showConsentForm before load() is called, because the loaded callback reads this
     * field to show the form.
     */
    ConsentForm consentForm;
    public LinearLayout adContainer;
    FrameLayout fragmentContainer;
    DrawerLayout drawerLayout;
    RelativeLayout leftDrawer;
    LinearLayout rightDrawer;
    ActionBarDrawerToggle drawerToggle;
    Toolbar toolbar;
    public LinearLayout imgAdContainer;
    public ImageView imgAd;
    private Disposable searchDisposable;
    /**
     * Promos flagged requiresAds, collected by showStartupPrompts and then shown and cleared in
     * onAdsInitialized.
     */
    private ArrayList<ConfigModel.PromoItem> pendingPopups = new ArrayList<>();
    /**
     * Loaded right away in onAdsInitialized when a popup interstitial id exists; its listener
     * shows it the moment it loads.
     */
    public InterstitialAd popupInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null config while online means the startup data is missing. After one second the entry
        // screen is started again and this activity finishes. The early return keeps the setup
        // below from running, since much of it dereferences config.
        if (!AppContext.getInstance().offlineMode && AppContext.getInstance().config == null) {
            // The one-second delay runs on a Handler tied to the thread running onCreate, so
            // startActivity and finish run on the UI thread.
            new Handler().postDelayed(() -> {
                startActivity(new Intent(this, EntryActivity.class));
                finish();
            }, 1_000);

            return;
        }
        // The downloader must exist before the next line, because Extractor.init takes
        // Downloader.getInstance().
        Downloader.init(null);
        Extractor.init(Downloader.getInstance());
        // Registers this activity as the Navigator's player listener so openQuery, openCategory
        // and openRightDrawer reach it; onDestroy unregisters it.
        Navigator.register(this);
        // FLAG_SECURE makes the system block screenshots of this window and its display on
        // non-secure screens.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Billing setup errors are logged and swallowed, so the screen still builds when
        // PurchaseManager cannot start.
        try {
            PurchaseManager.init(this);
            PurchaseManager.setPurchaseListener(this);
            PurchaseManager.setPurchaseStateListener(this);
        } catch (Exception e) {
            Log.d("MainActivity", "onCreate: purchase manager initialization error", e);
            e.printStackTrace();
        }
        // Only online mode binds the ad views and downloads button, starts consent handling and
        // shows startup prompts; offline mode skips ads altogether.
        if (!AppContext.getInstance().offlineMode) {
            adContainer = findViewById(R.id.ad_container);
            imgAdContainer = findViewById(R.id.img_ad_container);
            imgAd = findViewById(R.id.img_ad);
            downloadsView = findViewById(R.id.downloads);
            downloadsView.setOnClickListener(v -> showDownloadedMusic());
            // handleConsent ends in PurchaseManager.initializeAds on every path except when the
            // consent form is shown; in that case the form callbacks call it instead.
            handleConsent();
            showStartupPrompts();
        }
        // Push setup: notifications are shown even while the app is in the foreground. Opening one
        // starts EntryActivity with the notification's launch URL as intent data. A missing or bad
        // payload is caught and printed.
        OneSignal.Builder builder = OneSignal.startInit(this);
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.unsubscribeWhenNotificationsAreDisabled(true);
        builder.setNotificationOpenedHandler(result -> {
            try {
                String url = result.notification.payload.launchURL;
                Intent intent = new Intent(getApplicationContext(), EntryActivity.class);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        builder.init();

        // Maps the cursor's "query" column onto the single text view of the dropdown row layout.
        final String[] from = new String[]{"query"};
        final int[] to = new int[]{android.R.id.text1};
        suggestionsAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_dropdown_item, null,
                from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        leftDrawer = findViewById(R.id.left_drawer);
        rightDrawer = findViewById(R.id.right_drawer);
        fragmentContainer = findViewById(R.id.fragmentContainer);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the toolbar configuration is guarded, and a
        // failure only skips the home-button setup.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.exo_controls_fastforward);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The toggle links the toolbar's home button to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // The ids set here are the keys of the click switch below. Offline shows downloaded music
        // (2), videos (152) and all music (5). Online always gets home (-1) and lists (0).
        // Favourites (151), music, videos, all, rate (3) and share (153) are added only when
        // config.mode is 1.
        if (AppContext.getInstance().offlineMode) {
            ConfigModel.MenuItemModel musicsItem = new ConfigModel.MenuItemModel(getString(R.string.musics));
            musicsItem.setId(2);
            menuAdapter.addItem(musicsItem);
            ConfigModel.MenuItemModel videosItem = new ConfigModel.MenuItemModel(getString(R.string.videos));
            videosItem.setId(152);
            menuAdapter.addItem(videosItem);
            ConfigModel.MenuItemModel allItem = new ConfigModel.MenuItemModel(getString(R.string.musics_all));
            allItem.setId(5);
            menuAdapter.addItem(allItem);
        } else {
            ConfigModel.MenuItemModel homeItem = new ConfigModel.MenuItemModel(getString(R.string.home));
            homeItem.setId(-1);
            menuAdapter.addItem(homeItem);
            ConfigModel.MenuItemModel listsItem = new ConfigModel.MenuItemModel(getString(R.string.lists));
            listsItem.setId(0);
            menuAdapter.addItem(listsItem);
            if (AppContext.getInstance().config.mode == 1) {
                ConfigModel.MenuItemModel favouritesItem = new ConfigModel.MenuItemModel(getString(R.string.favourites));
                favouritesItem.setId(151);
                menuAdapter.addItem(favouritesItem);
                ConfigModel.MenuItemModel musicsItem = new ConfigModel.MenuItemModel(getString(R.string.musics));
                musicsItem.setId(2);
                menuAdapter.addItem(musicsItem);
                ConfigModel.MenuItemModel videosItem = new ConfigModel.MenuItemModel(getString(R.string.videos));
                videosItem.setId(152);
                menuAdapter.addItem(videosItem);
                ConfigModel.MenuItemModel allItem = new ConfigModel.MenuItemModel(getString(R.string.musics_all));
                allItem.setId(5);
                menuAdapter.addItem(allItem);
                ConfigModel.MenuItemModel rateItem = new ConfigModel.MenuItemModel(getString(R.string.t_rate));
                rateItem.setId(3);
                menuAdapter.addItem(rateItem);
                ConfigModel.MenuItemModel shareItem = new ConfigModel.MenuItemModel(getString(R.string.share));
                shareItem.setId(153);
                menuAdapter.addItem(shareItem);
            }
        }
        // Contact (4) and privacy (1) are appended in every mode. Ids 99 and 98 are added later,
        // in onAdsInitialized.
        ConfigModel.MenuItemModel contactItem = new ConfigModel.MenuItemModel(getString(R.string.t_contact));
        contactItem.setId(4);
        menuAdapter.addItem(contactItem);
        ConfigModel.MenuItemModel privacyItem = new ConfigModel.MenuItemModel(getString(R.string.privacy_policy));
        privacyItem.setId(1);
        menuAdapter.addItem(privacyItem);
        // The whole switch sits inside a try block, so an exception from any handler, such as
        // reading config fields, is printed and the click is ignored.
        menuAdapter.setOnItemClickListener((menuItemModel, position) -> {
            try {
                switch (menuItemModel.id) {
                    case -1:
                        // Home opens the first configured category; with an empty category list
                        // the click does nothing.
                        if (AppContext.getInstance().config.info.categories.size() > 0)
                            showItemsFragment(AppContext.getInstance().config.info.categories.get(0).name,
                                    AppContext.getInstance().config.info.categories.get(0).url);
                        break;
                    case 0:
                        showLists();
                        break;
                    case 151:
                        showFavourites();
                        break;
                    case 5:
                        showAllMusic();
                        break;
                    case 2:
                        showDownloadedMusic();
                        break;
                    case 152:
                        showDownloadedVideos();
                        break;
                    case 1:
                        startActivity(new Intent(this, PrivacyActivity.class));
                        break;
                    case 3:
                        // The same preferences object goes into handleRatingChoice, which stores
                        // the chosen rating and resets the download count.
                        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                        // Each tap fetches the rating config again. When rating is disabled, the
                        // tap goes straight to the store page for this package instead of showing
                        // a dialog.
                        ratingDisposable = ApiClient.service.getRating(getString(R.string.lang))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(ratingData -> {
                                    if (ratingData.config.enabled) {
                                        RatingDialog dialog = new RatingDialog(this, index -> {
                                            handleRatingChoice(index, ratingData, preferences);
                                        });
                                        dialog.setHeading(getString(R.string.title_rating));
                                        dialog.setBody(ratingData.config.firstMessage);
                                        dialog.show();
                                    } else {
                                        openMarketPage(getPackageName());
                                    }
                                }, Throwable::printStackTrace);
                        break;
                    case 4:
                        new ContactDialog(this).show();
                        break;
                    // Id 99 is added by onAdsInitialized under either the buy label or the look
                    // label; both open the purchase dialog.
                    case 99:
                        new PurchaseDialog(this).show();
                        break;
                    // Id 98 exists only when ads initialized and the request location is in the
                    // EEA or unknown.
                    case 98:
                        refreshConsentAndShowForm();
                        break;
                    case 153:
                        // The shared text is the app name, a space, and a store details link built
                        // from getPackageName(); for example "MyApp" with package "a.b" gives the
                        // name followed by a link ending in "id=a.b".
                        try {
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_SEND);
                            i.putExtra(Intent.EXTRA_TEXT,
                                    String.format("%s https://play.google.com/store/apps/details?id=%s",
                                            getString(R.string.app_name),
                                            getPackageName()));
                            i.setType("text/plain");
                            // A null title lets the system chooser use its default heading.
                            startActivity(Intent.createChooser(i, null));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Picks the first screen: offline shows downloaded music, online shows the first category
        // if there is one, and otherwise the lists.
        if (AppContext.getInstance().offlineMode) {
            showDownloadedMusic();
        } else if (AppContext.getInstance().config.info.categories.size() > 0) {
            showItemsFragment(AppContext.getInstance().config.info.categories.get(0).name,
                    AppContext.getInstance().config.info.categories.get(0).url);
        } else {
            showLists();
        }
    }

    /**
     * Outside the EEA, when the location is known, ads start at once. Otherwise a consent update
     * is requested for the configured publisher id. An UNKNOWN status shows the consent form. Any
     * other status, or a failed update, starts ads directly. The isAdsInitialized guards keep
     * initializeAds from being called twice.
     */
    private void handleConsent() {
        try {

            Log.d("MainActivity", "handleConsent:");
            // isRequestLocationInEeaOrUnknown is true for EEA and for unknown locations, so only
            // locations known to be outside the EEA skip the consent request.
            if (!ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
                if (!PurchaseManager.isAdsInitialized())
                    PurchaseManager.initializeAds();

                return;

            }
            // Reads config.ads, so a null config or ads block throws here and is only logged by
            // the catch below.
            String[] publisherIds = {AppContext.getInstance().config.ads.publisherId};
            ConsentInformation.getInstance(this).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    Log.d("MainActivity", "onConsentInfoUpdated: " + consentStatus.name());
                    // Only UNKNOWN means no choice has been recorded yet, so only that status
                    // shows the form; a stored personalized or non-personalized choice starts ads
                    // directly.
                    if (consentStatus == ConsentStatus.UNKNOWN)
                        showConsentForm();
                    else if (!PurchaseManager.isAdsInitialized())
                        PurchaseManager.initializeAds();

                }

                @Override
                public void onFailedToUpdateConsentInfo(String s) {
                    // A failed consent lookup still starts ads, so the ad setup in
                    // onAdsInitialized is not blocked by a network error.
                    Log.d("MainActivity", "onFailedToUpdateConsentInfo: " + s);
                    if (!PurchaseManager.isAdsInitialized())
                        PurchaseManager.initializeAds();


                }
            });
        } catch (Exception e) {
            Log.d("MainActivity", "handleConsent: ", e);
            e.printStackTrace();
        }
    }

    /**
     * Builds and loads the consent form with personalized, non-personalized and ad-free options.
     * The form is shown from the loaded callback, not here. Every close or error starts ads if
     * they have not started yet.
     */
    private void showConsentForm() {
        URL termsUrl = null;
        try {
            // A malformed privacy URL is printed and leaves termsUrl null, and the builder is
            // still created with that null value.
            termsUrl = new URL(AppContext.getInstance().config.info.privacyUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        ConsentForm.Builder builder = new ConsentForm.Builder(this, termsUrl);
        builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                // Works only because consentForm is assigned at build time, before load() can
                // finish.
                consentForm.show();
            }

            @Override
            public void onConsentFormOpened() {
            }

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                if (!PurchaseManager.isAdsInitialized())
                    PurchaseManager.initializeAds();
                // Choosing the ad-free option leads to the purchase dialog, after ads have been
                // started.
                if (userPrefersAdFree) {
                    new PurchaseDialog(MainActivity.this).show();
                }

            }

            @Override
            public void onConsentFormError(String s) {
                // Errors also start ads, so a form that cannot load does not leave the app without
                // ad setup.
                if (!PurchaseManager.isAdsInitialized())
                    PurchaseManager.initializeAds();
                Log.e("ConsentDialog@form", s);
            }
        });
        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();
        builder.withAdFreeOption();
        consentForm = builder.build();
        consentForm.load();
    }

    /**
     * Used by menu id 98. Unlike handleConsent, it shows the form after any successful update,
     * whatever the stored status. A failed update is only logged, and no form is shown.
     */
    private void refreshConsentAndShowForm() {
        try {
            String[] publisherIds = {AppContext.getInstance().config.ads.publisherId};
            ConsentInformation.getInstance(this).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    showConsentForm();
                }

                @Override
                public void onFailedToUpdateConsentInfo(String s) {
                    Log.e("ConsentDialog@info", s);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First targets the package set on the intent. If no activity matches, it clears the package
     * and retries so any browser can handle the URL. The retry's own ActivityNotFoundException is
     * not caught here.
     */
    private void openInChrome(String url) {
        Intent openInBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        openInBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openInBrowser.setPackage("com.android.chrome");
        try {
            startActivity(openInBrowser);
        } catch (ActivityNotFoundException ex) {
            openInBrowser.setPackage(null);
            startActivity(openInBrowser);
        }
    }
    /**
     * Shows all items. On request code 1 it
     * returns without navigating when permissions are missing. After a grant, only a pending
     * download is resumed, so the user has to pick the entry again.
     */
    public void showAllMusic() {
        if (!PermissionUtils.checkPermissions(this, 1))
            return;
        // Both drawers close before the fragment is replaced, because this can be reached from the
        // left menu or from the right drawer.
        drawerLayout.closeDrawer(leftDrawer);
        drawerLayout.closeDrawer(rightDrawer);
        setTitle(getString(R.string.musics_all));
        // The ALL source tells the fragment to list every item rather than one category or query.
        InfoItemsFragment fragment = new InfoItemsFragment(InfoItemsFragment.ItemSource.ALL);
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        fragTransaction.replace(fragmentContainer.getId(), fragment);
        fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragTransaction.commit();
    }
    /**
     * Shows downloaded music. It has the same permission gate as showAllMusic and is
     * used by the downloads view, menu id 2, and offline start.
     */
    public void showDownloadedMusic() {
        if (!PermissionUtils.checkPermissions(this, 1))
            return;
        drawerLayout.closeDrawer(leftDrawer);
        drawerLayout.closeDrawer(rightDrawer);
        setTitle(getString(R.string.musics));
        // The DOWNLOADED source lists downloaded music only; the offline start screen also goes
        // through this method.
        InfoItemsFragment fragment = new InfoItemsFragment(InfoItemsFragment.ItemSource.DOWNLOADED);
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        fragTransaction.replace(fragmentContainer.getId(), fragment);
        fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragTransaction.commit();
    }
    /**
     * Uses the same request code 1 permission gate as the music screens, so
     * onRequestPermissionsResult handles its result the same way.
     */
    public void showDownloadedVideos() {
        if (!PermissionUtils.checkPermissions(this, 1))
            return;
        drawerLayout.closeDrawer(leftDrawer);
        drawerLayout.closeDrawer(rightDrawer);
        setTitle(getString(R.string.videos));
        // DOWNLOADED_VIDEOS selects downloaded video items for the fragment.
        InfoItemsFragment fragment = new InfoItemsFragment(InfoItemsFragment.ItemSource.DOWNLOADED_VIDEOS);
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        fragTransaction.replace(fragmentContainer.getId(), fragment);
        fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragTransaction.commit();
    }
    /**
     * Unlike the downloaded screens, favourites open without a permission check.
     */
    public void showFavourites() {
        drawerLayout.closeDrawer(leftDrawer);
        drawerLayout.closeDrawer(rightDrawer);
        setTitle(getString(R.string.favourites));
        InfoItemsFragment fragment = new InfoItemsFragment(InfoItemsFragment.ItemSource.FAVOURITES);
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        fragTransaction.replace(fragmentContainer.getId(), fragment);
        fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragTransaction.commit();
    }
    /**
     * Only the left drawer is closed here; the title is set from a resource id rather than a
     * resolved string.
     */
    public void showLists() {
        drawerLayout.closeDrawer(leftDrawer);
        setTitle(R.string.lists);
        ListsFragment fragment = new ListsFragment();
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        fragTransaction.replace(fragmentContainer.getId(), fragment);
        fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragTransaction.commit();
    }
    /**
     * Shows an interstitial on every Nth call, where N is config.ads.interstitialFrequency. With N
     * = 3 and a stored count of 0, an ad shows and 1 is written. The next two calls write 2 and
     * then 0, and the call after that shows an ad again. With N of 1 or less the count always
     * resets to 0, so every call shows one. When ads are disabled, it returns before touching the
     * counter.
     */
    public void showInterstitialIfDue() {
        if (!PurchaseManager.getInstance().isAdsEnabled())
            return;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        long showedAdCount = preferences.getLong("showed_ad_count", 0L);
        SharedPreferences.Editor editor = preferences.edit();
        // Ads are due only when the stored count is 0. Provider 1 or 2 picks an InterstitialAds
        // path. Otherwise a "url" type opens the configured URL in a browser, and failing that the
        // ad-unit interstitial is loaded and shows itself once loaded.
        if (showedAdCount == 0) {
            if (AppContext.getInstance().config.interstitial.provider == 1) {
                InterstitialAds.showPrimary(this);
            } else if (AppContext.getInstance().config.interstitial.provider == 2) {
                InterstitialAds.showSecondary(this);
            } else if (AppContext.getInstance().config.ads.interstitialType != null
                    && AppContext.getInstance().config.ads.interstitialType.equals("url")) {
                if (AppContext.getInstance().config.ads.interstitialUrl != null
                        && AppContext.getInstance().config.ads.interstitialUrl.trim().length() > 0) {
                    openInChrome(AppContext.getInstance().config.ads.interstitialUrl);
                }
            } else if (AppContext.getInstance().config.ads.interstitialId != null
                    && AppContext.getInstance().config.ads.interstitialId.length() > 0) {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }
        // The counter advances whether or not any branch above showed something, for example when
        // no provider, URL or id is configured.
        showedAdCount++;
        if (showedAdCount >= AppContext.getInstance().config.ads.interstitialFrequency) {
            editor.putLong("showed_ad_count", 0L);
        } else {
            editor.putLong("showed_ad_count", showedAdCount);
        }
        editor.apply();
    }
    /**
     * PlayerActivity starts or binds the player service from this intent, so this activity plays
     * through BackgroundPlayer.
     */
    @Override
    public Intent createServiceIntent() {
        return new Intent(this, BackgroundPlayer.class);
    }
    /**
     * Back closes the right drawer first, then the left one, and only with both closed asks for
     * confirmation before finishing.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(rightDrawer)) {
            drawerLayout.closeDrawer(rightDrawer);
            return;
        } else if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog(this, this::finish);
        dialog.setHeading(getString(R.string.exit_title));
        dialog.setBody(getString(R.string.exit_message));
        dialog.setPositiveLabel(getString(R.string.btn_yes));
        dialog.setNegativeLabel(getString(R.string.btn_no));
        dialog.show();
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }
    /**
     * Stays null until onCreateOptionsMenu reaches the search setup; in offline mode or
     * config.mode 0 the method returns before that.
     */
    SearchView searchView = null;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem downloadItem = menu.findItem(R.id.action_download);
        MenuItem listsItem = menu.findItem(R.id.action_lists);
        downloadItem.setOnMenuItemClickListener(item -> {
            drawerLayout.openDrawer(rightDrawer);
            return true;
        });
        listsItem.setOnMenuItemClickListener(item -> {
            showLists();
            return true;
        });
        if (AppContext.getInstance().offlineMode) {
            menu.removeItem(searchItem.getItemId());
            menu.removeItem(downloadItem.getItemId());
            menu.removeItem(listsItem.getItemId());
            return true;
        } else if (AppContext.getInstance().config.mode == 0) {
            menu.removeItem(searchItem.getItemId());
            return true;
        }
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        // Searchable info from the SearchManager links the view to this activity's search
        // configuration, so submitted queries arrive as ACTION_SEARCH intents.
        if (searchView != null) {
            if (searchManager != null) {
                SearchableInfo searchableInfo
                        = searchManager.getSearchableInfo(getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            searchView.setIconified(true);
            searchView.setSuggestionsAdapter(suggestionsAdapter);
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionClick(int position) {
                    // Reads the "query" column of the tapped row and submits it; passing true
                    // makes the SearchView submit, as if the user pressed search.
                    Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                    cursor.moveToPosition(position);
                    String suggestion = cursor.getString(cursor.getColumnIndex("query"));
                    searchView.setQuery(suggestion, true);

                    return true;
                }

                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning true consumes keyboard selection, so moving through suggestions
                    // does not rewrite the query text.
                    return true;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String s) {
                    // Disposes any request still running, so results for an older prefix cannot
                    // overwrite results for the current text.
                    if (searchDisposable != null && !searchDisposable.isDisposed())
                        searchDisposable.dispose();
                    // Only text longer than three characters fetches suggestions: "abcd" sends a
                    // request, while "abc" swaps in the empty cursor. Each result row gets its
                    // list position as its "_id", so three strings give ids 0, 1 and 2.
                    if (s.length() > 3) {
                        searchDisposable = ApiClient.getSuggestions(s, getString(R.string.lang))
                                .subscribe(strings -> {
                                    MatrixCursor cursor = new MatrixCursor(
                                            new String[]{"_id", "query"});
                                    for (int i = 0; i < strings.size(); i++) {
                                        cursor.addRow(new Object[]{i, strings.get(i)});
                                    }
                                    suggestionsAdapter.swapCursor(cursor);
                                }, Throwable::printStackTrace);
                    } else
                        suggestionsAdapter.swapCursor(emptyQueryCursor);
                    // Returning false in both listeners leaves the SearchView's default handling
                    // in place; submission then goes through the searchable configuration.
                    return false;
                }
                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }
            });
        }
        return true;
    }
    /**
     * Disposes the rating and suggestion requests so their callbacks cannot reach the destroyed
     * activity, then detaches from the Navigator and billing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ratingDisposable != null && !ratingDisposable.isDisposed())
            ratingDisposable.dispose();
        if (searchDisposable != null && !searchDisposable.isDisposed())
            searchDisposable.dispose();
        Navigator.unregister();

        PurchaseManager.setPurchaseListener(null);
        PurchaseManager.release(this);
    }
    /**
     * A search intent opens the results fragment for its query and then clears and collapses the
     * search view. Other intents only reach the superclass.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            showQueryFragment(intent.getStringExtra(SearchManager.QUERY));
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
        super.onNewIntent(intent);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    /**
     * Request code 1 is the one used by PermissionUtils.checkPermissions in the show methods. If
     * any permission is denied, a toast is shown. With all granted, a saved pending download is
     * started and then cleared so it runs once. An empty grantResults array leaves
     * permissionsNeeded false, so it takes the granted branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            boolean permissionsNeeded = false;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded = true;
                    break;
                }
            }
            if (permissionsNeeded) {
                Toast.makeText(this, getString(R.string.permissions), Toast.LENGTH_SHORT).show();
            } else {
                if (AppContext.getInstance().pendingDownload != null) {
                    DownloadManager.download(AppContext.getInstance().pendingDownload, this);
                    AppContext.getInstance().pendingDownload = null;
                }
            }
        }
    }

    /**
     * Purchases are refreshed each time the activity returns to the foreground, so a purchase made
     * elsewhere updates the ad state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PurchaseManager.refreshPurchases();
    }

    /**
     * Listener registration depends on the bound binder being the local BackgroundPlayer binder;
     * any other binder is ignored.
     */
    @Override
    public void onServiceReady() {
        if (playerService != null && playerService instanceof BackgroundPlayer.LocalBinder) {
            ((BackgroundPlayer.LocalBinder) playerService).addListener(this);
        }
    }
    /**
     * Removes this activity as a listener from the same local binder that onServiceReady added it
     * to.
     */
    @Override
    public void releasePlayer() {
        if (playerService != null && playerService instanceof BackgroundPlayer.LocalBinder) {
            ((BackgroundPlayer.LocalBinder) playerService).removeListener(this);
        }
    }
    /**
     * Runs at online startup. It shows a promo banner dialog, an update dialog, and those promos
     * that do not need ads, then asks for a rating based on stored counts. A null config makes it
     * a no-op.
     */
    void showStartupPrompts() {
        if (AppContext.getInstance().config == null)
            return;

        ConfigModel.PromoBanner promoBanner = AppContext.getInstance().config.info.promoBanner;
        // The banner shows only when it names a package; confirming opens that package's store
        // page.
        if (promoBanner != null
                && promoBanner.packageName != null
                && promoBanner.packageName.length() > 0) {
            ConfirmDialog dialog = new ConfirmDialog(this, () -> openMarketPage(promoBanner.packageName));
            dialog.setHeading(promoBanner.title);
            dialog.setBody(promoBanner.message);
            dialog.setDismissible(promoBanner.dismissible);
            dialog.setNegativeLabel(promoBanner.negativeText);
            dialog.setPositiveLabel(promoBanner.positiveText);
            dialog.setNegativeVisible(promoBanner.negativeVisible);
            dialog.show();
        }
        ConfigModel.PromoPopup promoPopup = AppContext.getInstance().config.info.updatePopup;
        // 101 is this build's version code
        if (101 < AppContext.getInstance().config.info.latestVersion) {
            ConfirmDialog dialog = new ConfirmDialog(this, () -> openMarketPage(getPackageName()));
            dialog.setHeading(promoPopup.title);
            dialog.setBody(promoPopup.message);
            dialog.setDismissible(promoPopup.dismissible);
            dialog.setNegativeLabel(promoPopup.negativeText);
            dialog.setPositiveLabel(promoPopup.positiveText);
            dialog.setNegativeVisible(promoPopup.negativeVisible);
            dialog.show();
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // promos that need ads wait until the ads are initialized
        for (ConfigModel.PromoItem promoItem : AppContext.getInstance().config.info.promos) {
            if (promoItem.requiresAds) {
                pendingPopups.add(promoItem);
            } else {
                maybeShowPromo(preferences, promoItem);
            }
        }

        // "downloads" is read as a stored count that defaults to 0. "rating" defaults to -1,
        // meaning no rating has been chosen yet.
        int downloads = preferences.getInt("downloads", 0);
        int rating = preferences.getInt("rating", -1);
        ratingDisposable = ApiClient.service.getRating(getString(R.string.lang))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ratingData -> {
                    // A disabled rating config suppresses every startup rating prompt.
                    if (!ratingData.config.enabled)
                        return;
                    // A user who never rated is asked with the first message after more than 5
                    // downloads.
                    if (rating == -1) {
                        if (downloads > 5) {
                            RatingDialog dialog = new RatingDialog(this, index -> {
                                handleRatingChoice(index, ratingData, preferences);
                            });
                            dialog.setHeading(getString(R.string.title_rating));
                            dialog.setBody(ratingData.config.firstMessage);
                            dialog.show();
                        }
                    } else {
                        // After a rating, the repeat prompt waits for more downloads the lower the
                        // earlier rating was: 0 needs over 20, 1 over 15, 2 over 10 and 3 over 5.
                        // Ratings 4 and 5 have no case, so they are never asked again.
                        switch (rating) {
                            case 0:
                                if (downloads > 20) {
                                    RatingDialog dialog2 = new RatingDialog(this, index -> {
                                        handleRatingChoice(index, ratingData, preferences);
                                    });
                                    dialog2.setHeading(getString(R.string.title_rating));
                                    dialog2.setBody(ratingData.config.repeatMessage);
                                    dialog2.show();
                                }
                                break;
                            case 1:
                                if (downloads > 15) {
                                    RatingDialog dialog2 = new RatingDialog(this, index -> {
                                        handleRatingChoice(index, ratingData, preferences);
                                    });
                                    dialog2.setHeading(getString(R.string.title_rating));
                                    dialog2.setBody(ratingData.config.repeatMessage);
                                    dialog2.show();
                                }
                                break;
                            case 2:
                                if (downloads > 10) {
                                    RatingDialog dialog2 = new RatingDialog(this, index -> {
                                        handleRatingChoice(index, ratingData, preferences);
                                    });
                                    dialog2.setHeading(getString(R.string.title_rating));
                                    dialog2.setBody(ratingData.config.repeatMessage);
                                    dialog2.show();
                                }
                                break;
                            case 3:
                                if (downloads > 5) {
                                    RatingDialog dialog2 = new RatingDialog(this, index -> {
                                        handleRatingChoice(index, ratingData, preferences);
                                    });
                                    dialog2.setHeading(getString(R.string.title_rating));
                                    dialog2.setBody(ratingData.config.repeatMessage);
                                    dialog2.show();
                                }
                                break;
                        }
                    }

                }, Throwable::printStackTrace);
    }

    /**
     * Opens the store app through the market scheme, as a new document that is left out of
     * history. If no app handles that scheme, it falls back to the store's web page for the same
     * package.
     */
    private void openMarketPage(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Clears search focus and cancels any suggestion request before swapping in the fragment for
     * the given category, titled with its display name.
     */
    public void showItemsFragment(String categoryName, String category) {
        if (searchView != null)
            searchView.clearFocus();
        if (searchDisposable != null && !searchDisposable.isDisposed())
            searchDisposable.dispose();
        drawerLayout.closeDrawer(leftDrawer);
        setTitle(categoryName);
        InfoItemsFragment fragment = new InfoItemsFragment(category, categoryName);
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        fragTransaction.replace(fragmentContainer.getId(), fragment);
        fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragTransaction.commit();
    }
    /**
     * Does the same as showItemsFragment, but builds the fragment from a search query and uses the
     * query as the title.
     */
    public void showQueryFragment(String query) {
        if (searchView != null)
            searchView.clearFocus();
        if (searchDisposable != null && !searchDisposable.isDisposed())
            searchDisposable.dispose();
        drawerLayout.closeDrawer(leftDrawer);
        setTitle(query);
        InfoItemsFragment fragment = new InfoItemsFragment(query);
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        fragTransaction.replace(fragmentContainer.getId(), fragment);
        fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragTransaction.commit();
    }
    /**
     * Navigator callback; routes a query from elsewhere in the app to the same screen as a typed
     * search.
     */
    @Override
    public void openQuery(String query) {
        showQueryFragment(query);
    }
    /**
     * Navigator callback; opens a category the same way as the home menu item.
     */
    @Override
    public void openCategory(String categoryName, String category) {
        showItemsFragment(categoryName, category);
    }
    @Override
    public void openRightDrawer() {
        drawerLayout.openDrawer(rightDrawer);
    }
    /**
     * On confirm, action "app" opens the target's store page, "url" opens the target in a browser
     * and "purchase" opens the purchase dialog. Any other action leaves the dialog with no effect.
     */
    private void showPromoDialog(ConfigModel.PromoItem promoItem) {
        ConfirmDialog dialog = new ConfirmDialog(this, () -> {
            if (promoItem.action.equals("app")) {
                openMarketPage(promoItem.target);
            } else if (promoItem.action.equals("url")) {
                openInChrome(promoItem.target);
            } else if (promoItem.action.equals("purchase")) {
                new PurchaseDialog(this).show();
            }
        });
        dialog.setHeading(promoItem.title);
        dialog.setBody(promoItem.message);
        dialog.setDismissible(promoItem.dismissible);
        dialog.setNegativeLabel(promoItem.negativeText);
        dialog.setPositiveLabel(promoItem.positiveText);
        dialog.setNegativeVisible(promoItem.negativeVisible);
        dialog.show();
    }
    /**
     * Stores the chosen star index and resets the download count to 0, so the next repeat prompt
     * in showStartupPrompts waits for a fresh count against the new rating's threshold.
     */
    private void handleRatingChoice(int index, RatingData ratingData,  SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("rating", index);
        editor.putInt("downloads", 0);
        editor.apply();
        // One to three stars offer the contact dialog on confirm. Four or five stars show a
        // dismissible dialog with only a rate button, which opens this app's store page. Any other
        // index is stored but shows nothing.
        switch (index) {
            case 1:
                ConfirmDialog dialog = new ConfirmDialog(this, () -> {
                    new ContactDialog(this).show();
                });
                dialog.setHeading(getString(R.string.title_rating));
                dialog.setBody(ratingData.config.oneStarMessage);
                dialog.show();
                break;
            case 2:
                ConfirmDialog dialog2 = new ConfirmDialog(this, () -> {
                    new ContactDialog(this).show();
                });
                dialog2.setHeading(getString(R.string.title_rating));
                dialog2.setBody(ratingData.config.twoStarMessage);
                dialog2.show();
                break;
            case 3:
                ConfirmDialog dialog3 = new ConfirmDialog(this, () -> {
                    new ContactDialog(this).show();
                });
                dialog3.setHeading(getString(R.string.title_rating));
                dialog3.setBody(ratingData.config.threeStarMessage);
                dialog3.show();
                break;
            case 4:
                ConfirmDialog dialog4 = new ConfirmDialog(this, () -> {
                    openMarketPage(getPackageName());
                });
                dialog4.setDismissible(true);
                dialog4.setHeading(getString(R.string.title_rating));
                dialog4.setNegativeVisible(false);
                dialog4.setPositiveLabel(getString(R.string.btn_rate));
                dialog4.setBody(ratingData.config.fourStarMessage);
                dialog4.show();
                break;
            case 5:
                ConfirmDialog dialog5 = new ConfirmDialog(this, () -> {
                    openMarketPage(getPackageName());
                });
                dialog5.setDismissible(true);
                dialog5.setHeading(getString(R.string.title_rating));
                dialog5.setNegativeVisible(false);
                dialog5.setPositiveLabel(getString(R.string.btn_rate));
                dialog5.setBody(ratingData.config.fiveStarMessage);
                dialog5.show();
                break;
        }
    }
    /**
     * Skips the promo when its package is already installed. It also skips when the promo was
     * shown before and its frequency is "single". Any other frequency value repeats the promo on
     * every call.
     */
    private void maybeShowPromo(SharedPreferences preferences, ConfigModel.PromoItem promoItem) {
        if (promoItem.packageName != null && promoItem.packageName.trim().length() > 0 &&
                AppContext.isPackageInstalled(promoItem.packageName, getPackageManager())) {
            return;
        }
        // The shown flag key is "popup-" plus the promo id, formatted with the default locale; for
        // example id 7 gives "popup-7".
        if (preferences.getBoolean(String.format(Locale.getDefault(), "popup-%d", promoItem.id), false) &&
                promoItem.frequency.equals("single")) {
            return;
        }
        // The shown flag is written before the version rule is checked, so a promo filtered out
        // below still counts as shown.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(String.format(Locale.getDefault(), "popup-%d", promoItem.id), true);
        editor.apply();
        // "all" always shows the promo. "ge" shows when 101 is at least the rule's version, so
        // version 100 shows and 102 does not. "le" shows when the rule's version is at least 101.
        // Any other operator shows nothing.
        if (promoItem.versionRule.operator.equals("all")) {
            showPromoDialog(promoItem);
        } else if (promoItem.versionRule.operator.equals("ge")) {
            if (101 >= promoItem.versionRule.version) {
                showPromoDialog(promoItem);
            }
        } else if (promoItem.versionRule.operator.equals("le")) {
            if (promoItem.versionRule.version >= 101) {
                showPromoDialog(promoItem);
            }
        }
    }
    /**
     * Called after ads start. The result sets the ads-enabled flag. Success shows the queued
     * promos, adds the buy item and, for EEA or unknown locations, the ad-options item, then sets
     * up each configured ad type. Failure adds only the look item with the same id 99. Each call
     * appends items without clearing the menu.
     */
    @Override
    public void onAdsInitialized(boolean initialized) {
        try {

            PurchaseManager.getInstance().setAdsEnabled(initialized);


            Log.d("MainActivity", "onInitialized: initialized mobile ads");
            if (initialized) {
                // Promos that needed ads are shown only on success; pendingPopups is cleared below
                // in both branches, so after a failure they are dropped.
                if (pendingPopups != null && pendingPopups.size() > 0) {
                    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                    for (ConfigModel.PromoItem item : pendingPopups) {
                        maybeShowPromo(preferences, item);
                    }
                }

                ConfigModel.MenuItemModel buyItem = new ConfigModel.MenuItemModel(getString(R.string.p_buy));
                buyItem.setId(99);
                menuAdapter.addItem(buyItem);
                if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()&&!AppContext.getInstance().offlineMode) {
                    ConfigModel.MenuItemModel adOptionsItem = new ConfigModel.MenuItemModel(getString(R.string.ad_options));
                    adOptionsItem.setId(98);
                    menuAdapter.addItem(adOptionsItem);
                }
                menuAdapter.notifyDataSetChanged();

                if (AppContext.getInstance().config != null) {
                    if (AppContext.getInstance().config.ads.appId != null
                            && AppContext.getInstance().config.ads.appId.length() > 0) {
                        // The mobile ads SDK is initialized with the configured app id only when
                        // one is present.
                        MobileAds.initialize(this, AppContext.getInstance().config.ads.appId);
                    }

                    if (AppContext.getInstance().config.ads.popupInterstitialId != null
                            && AppContext.getInstance().config.ads.popupInterstitialId.length() > 0) {
                        // The popup interstitial loads at once and its listener shows it as soon
                        // as it loads, so it appears without any user action.
                        popupInterstitialAd = new InterstitialAd(this);
                        popupInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                popupInterstitialAd.show();
                            }
                        });
                        popupInterstitialAd.setAdUnitId(AppContext.getInstance().config.ads.popupInterstitialId);
                        popupInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }

                    if (AppContext.getInstance().config.ads.bannerId != null &&
                            AppContext.getInstance().config.ads.bannerId.length() > 0) {
                        Log.d("MainActivity", "onInitialized: ad view section");
                        // The banner loads into adContainer, which is bound only in online mode.
                        new AdViewLoader(this, AppContext.getInstance().config.ads.bannerId, adContainer);
                    }

                    if (AppContext.getInstance().config.ads.interstitialId != null &&
                            AppContext.getInstance().config.ads.interstitialId.length() > 0) {
                        // The regular interstitial is only created and given its unit id here;
                        // showInterstitialIfDue calls loadAd, and the listener shows it after
                        // loading.
                        interstitialAd = new InterstitialAd(this);
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                interstitialAd.show();
                            }
                        });
                        interstitialAd.setAdUnitId(AppContext.getInstance().config.ads.interstitialId);
                    }

                    // Image banner: with a non-blank image URL the container is made visible and
                    // the image is loaded. A click opens the click URL in a browser, but only when
                    // a click URL is set.
                    if (AppContext.getInstance().config.ads.bannerImageUrl != null
                            && AppContext.getInstance().config.ads.bannerImageUrl.trim().length() > 0) {
                        Log.d("MainActivity", "onInitialized: banner img section");
                        if (AppContext.getInstance().config.ads.bannerClickUrl != null) {
                            imgAdContainer.setOnClickListener(v -> {
                                openInChrome(AppContext.getInstance().config.ads.bannerClickUrl);
                            });
                        }
                        imgAdContainer.setVisibility(View.VISIBLE);
                        ImageLoader.with(this).load(AppContext.getInstance().config.ads.bannerImageUrl).into(imgAd);
                    }

                }
            } else {
                ConfigModel.MenuItemModel lookItem = new ConfigModel.MenuItemModel(getString(R.string.p_look));
                lookItem.setId(99);
                menuAdapter.addItem(lookItem);
                menuAdapter.notifyDataSetChanged();

            }
            // Clearing after both branches keeps promos from showing twice if this callback runs
            // again.
            pendingPopups.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The string from purchase.e() is compared, ignoring case, with three plan names. A match
     * disables ads, shows the matching toast and restarts this activity after one second so the
     * screen is rebuilt without ads. Any other value does nothing.
     */
    @Override
    public void onPurchaseSuccess(com.android.billingclient.api.h_2 purchase) {
        if (purchase.e().equalsIgnoreCase("monthly_premium")) {
            PurchaseManager.getInstance().setAdsEnabled(false);
            Toast.makeText(this, getString(R.string.p_monthly_success), Toast.LENGTH_LONG).show();
            new Handler().postDelayed(() -> {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }, 1_000);

        } else if (purchase.e().equalsIgnoreCase("one_time_premium") ||
                purchase.e().equalsIgnoreCase("weekly_premium")) {
            PurchaseManager.getInstance().setAdsEnabled(false);
            Toast.makeText(this, getString(R.string.p_one_time_success), Toast.LENGTH_LONG).show();
            new Handler().postDelayed(() -> {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }, 1_000);

        }
    }
}
