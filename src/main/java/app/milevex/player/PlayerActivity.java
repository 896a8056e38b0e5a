/*
 * Abstract base activity that hosts a bottom-sheet audio player, a download list with overall
 * progress and completion notices, a menu list, and an embedded video web view. It binds to a
 * player service whose intent the subclass supplies. Once connected, it attaches the service's
 * queue adapter, drag and swipe handling and item listeners, then calls onServiceReady and shows
 * the sheet. Player events arrive through the PlayerEvents.Listener callbacks and update buttons,
 * seek bar, artwork and status text, while taps and seeks go back through the PlayerController.
 * DownloadManager callbacks feed the download adapter, recompute the aggregate progress line and
 * queue finished-download notices that are shown one at a time.
 */
package app.milevex.player;

import app.milevex.AppContext;
import aab.descargarmusica.R;
import aab.descargarmusica.adapters.DownloadAdapter;
import aab.descargarmusica.adapters.MenuAdapter;
import aab.descargarmusica.navigation.NavigationListener;
import aab.descargarmusica.navigation.Navigator;
import aab.descargarmusica.download.DownloadItem;
import aab.descargarmusica.download.DownloadManager;
import app.milevex.model.MediaItem;
import app.milevex.model.MediaKind;
import aab.descargarmusica.player.queue.PlayQueueAdapter;
import aab.descargarmusica.player.queue.PlayerCallbacks;
import aab.descargarmusica.player.queue.QueueItemCallbacks;
import aab.descargarmusica.player.queue.QueueTouchCallback;
import aab.descargarmusica.player.queue.QueueViewHolder;
import aab.descargarmusica.util.ImageLoader;
import aab.descargarmusica.util.LineProgress;
import aab.descargarmusica.util.PlainVideoWebview;
import aab.descargarmusica.util.QueueScrollListener;
import aab.descargarmusica.util.TimeUtils;
import aab.descargarmusica.util.VideoChromeClient;
import aab.descargarmusica.util.VideoSurface;
import aab.descargarmusica.util.VideoWebview;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.bumptech.glide.request.target.CustomTarget;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import java.util.ArrayList;
import java.util.Locale;

public abstract class PlayerActivity extends AppCompatActivity implements
        NavigationListener,
        PlayerEvents.Listener,
        SeekBar.OnSeekBarChangeListener,
        View.OnClickListener,
        DownloadManager.Listener {
    /**
     * Set by the service connection and cleared by unbindPlayer, so handlers read it into a local
     * or check it for null before calling into it.
     */
    protected PlayerController playerService;
    ImageView backgroundImage;
    ImageView albumImage;
    private TextView statusText;
    protected MenuAdapter menuAdapter;


    private LinearLayout progressBarLayout;
    private DownloadAdapter downloadAdapter;


    private TextView closeText;
    private RelativeLayout playbackControls;
    private RelativeLayout controlsLayout;
    private RelativeLayout controls2Layout;
    private LinearLayout smallPartLayout;
    protected RelativeLayout playerContainer;

    /**
     * True while the user drags the seek bar; onPlaybackProgress then leaves the thumb and
     * current-time label alone so playback updates do not fight the drag.
     */
    private boolean seeking;
    /**
     * Checked once in onResume; when true the activity is recreated and the flag is cleared.
     */
    private boolean recreateOnResume;

    private RelativeLayout rootLayout;

    protected LineProgress downloadProgress;
    protected TextView downloadText;
    protected TextView downloadProgressText;
    protected RelativeLayout downloadLayout;
    private RecyclerView menuList;

    public RelativeLayout notificationLayout;
    public ImageView notificationImage;
    public TextView notificationText;
    private ProgressBar controlProgressBar;
    private ProgressBar controlProgressBar2;

    private LinearLayout metadataLayout;
    private TextView songName;
    private TextView artistName;
    private SeekBar seekBar;
    private TextView currentTime;
    private TextView endTime;
    private TextView seekDisplay;

    private RecyclerView playQueue;
    private LinearLayout videoHeader;

    private LinearLayout bottomSheet;
    private ImageView downButton;
    private BottomSheetBehavior bottomSheetBehavior;

    private ImageButton repeatButton;
    private ImageButton backwardButton;
    private ImageButton playPauseButton;
    private ImageButton playPauseButton2;
    private ImageButton forwardButton;
    private ImageButton shuffleButton;
    /**
     * Posts the delayed step that clears the current notice and shows the next one;
     * notificationHandler holds the 3-second auto-dismiss, so the click handler can cancel each of
     * them separately.
     */
    private Handler handler = new Handler();
    private Handler notificationHandler = new Handler();
    /**
     * FIFO queue of finished downloads still waiting for their notice; showNextNotification takes
     * entries from index 0.
     */
    private ArrayList<DownloadItem> pendingNotifications = new ArrayList<>();
    /**
     * The download whose notice is on screen or sliding out; non-null blocks showNextNotification
     * from starting another notice.
     */
    private DownloadItem currentNotification = null;

    /**
     * Created lazily by showVideo and destroyed and nulled by closeVideo; updatePlayButtons uses
     * non-null to tell that a video is open.
     */
    private WebView videoWebView = null;


    private RelativeLayout videoLayout;
    private VideoChromeClient videoChromeClient;

    private RecyclerView downloadList;
    /**
     * Builds the play-queue scroll listener: while a service and its queue exist and no load is
     * running it asks the queue to load more, and once the service or queue is gone it removes
     * every scroll listener from playQueue, this one included, so later scrolls stop reaching a
     * dead queue.
     */
    private QueueScrollListener createScrollListener() {
        return new QueueScrollListener() {
            @Override
            public void onScrolled(final RecyclerView view) {
                final PlayerController service = playerService;
                if (service != null && service.getPlayQueue() != null &&
                        !service.getPlayQueue().isLoading()) {
                    service.getPlayQueue().loadMore();
                } else if (PlayerActivity.this.playQueue != null && (service == null || service.getPlayQueue() == null)) {
                    PlayerActivity.this.playQueue.clearOnScrollListeners();
                }
            }
        };
    }

    /**
     * Created by setupPlayQueue on each connection and detached and nulled by unbindPlayer;
     * onStartDrag checks it before starting a drag.
     */
    private ItemTouchHelper touchHelper;
    /**
     * Records whether bindService succeeded; connect() binds only when false and unbindPlayer acts
     * only when true, so repeated calls to either are harmless.
     */
    private boolean bound;
    private ServiceConnection serviceConnection;
    /**
     * Builds the connection whose onServiceConnected wires the queue UI; it must run after
     * bindViews because it touches playQueue and bottomSheet.
     */
    private ServiceConnection createServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name,  final IBinder service) {
                // A binder of any other type leaves playerService unchanged, and the checks below
                // then decide whether to go on.
                if (service instanceof PlayerBinder) {
                    playerService = ((PlayerBinder) service).getController();
                }

                final PlayerController playerService = PlayerActivity.this.playerService;
                // A service with no queue or no current item has nothing to show, so the activity
                // unbinds right away and the sheet stays hidden.
                if (playerService == null || playerService.getPlayQueue() == null ||
                        playerService.getCurrentItem() == null) {
                    unbindPlayer();
                    return;
                }

                setupPlayQueue();
                // The adapter is attached only if none is present, so a reconnect does not replace
                // an adapter already on the list.
                if (PlayerActivity.this.playQueue.getAdapter() == null) {
                    PlayerActivity.this.playQueue.setAdapter(playerService.getAdapter());
                }
                if (playerService.getAdapter() != null) {
                    playerService.getAdapter().setListener(createItemListener());
                }

                // The subclass hook runs only after the queue, touch helper and listeners are in
                // place.
                PlayerActivity.this.onServiceReady();
                showBottomSheet();
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
                unbindPlayer();
            }
        };
    }

    /**
     * Subclass supplies the intent that bindPlayerService passes to bindService.
     */
    public abstract Intent createServiceIntent();

    /**
     * Called by unbindPlayer while playerService is still set, since that field is cleared only at
     * the end of the unbind.
     */
    public abstract void releasePlayer();

    public abstract void onServiceReady();

    @Override
    public void connect() {
        if (!bound) {
            bindPlayerService();
        }
    }

    @Override
    public void disconnect() {
        unbindPlayer();
    }

    /**
     * Binds with BIND_AUTO_CREATE. When bindService returns false the connection is still handed
     * to unbindService, and bound stays false so a later connect() can try again.
     */
    protected void bindPlayerService() {
        serviceConnection = createServiceConnection();
        boolean isBounded = bindService(createServiceIntent(), serviceConnection,
                Context.BIND_AUTO_CREATE);
        if (!isBounded) {
            unbindService(serviceConnection);
        }

        bound = isBounded;
    }

    /**
     * Called on every player state change; when the service now exposes a different adapter than
     * the one on the list it attaches it, calls release on it and gives it a fresh item listener.
     * When the adapter is unchanged nothing happens.
     */
    private void updatePlayQueueAdapter() {
        if (playQueue != null && playerService != null) {
            final PlayQueueAdapter adapter = playerService.getAdapter();
            if (adapter != null && playQueue.getAdapter() != adapter) {
                playQueue.setAdapter(adapter);
                playerService.getAdapter().release();
                playerService.getAdapter().setListener(createItemListener());
            }
        }
    }

    /**
     * Tears down in this order: unbind the service, let the subclass release its player, release
     * the queue adapter, detach adapter and touch helper from the list, hide the sheet, then drop
     * the controller reference. Does nothing when not bound.
     */
    private void unbindPlayer() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
            releasePlayer();
            if (playerService != null && playerService.getAdapter() != null) {
                playerService.getAdapter().release();
            }
            if (playQueue != null) {
                playQueue.setAdapter(null);
            }
            if (touchHelper != null) {
                touchHelper.attachToRecyclerView(null);
            }
            bottomSheet.setVisibility(View.GONE);
            touchHelper = null;
            playerService = null;
        }
    }

    private void showBottomSheet() {
        bottomSheet.setVisibility(View.VISIBLE);
    }

    /**
     * Views are bound before the service so the connection callback finds playQueue and
     * bottomSheet ready; the navigator is registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bindViews();
        bindPlayerService();
        Navigator.register(this);
    }

    /**
     * Stops download callbacks first, then unbinds the player (a no-op if already unbound), then
     * leaves the navigator.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        DownloadManager.unregister(this);

        unbindPlayer();
        Navigator.unregister(this);
    }

    /**
     * Looks up every view, wires the bottom-sheet toggles, the notice, download and close
     * handlers, builds the download and menu lists, registers with DownloadManager and starts it,
     * and finally binds song info, seek bar and control buttons.
     */
    private void bindViews() {
        nonVideoLayout=(LinearLayout)findViewById(R.id.nonVideoLayout);
        videoLayout=(RelativeLayout)findViewById(R.id.videoLayout);
        videoHeader=(LinearLayout)findViewById(R.id.videoHeader);
        bottomSheet = (LinearLayout) findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // Setting a click listener, even an empty one, makes the sheet clickable so taps on its
        // empty areas are consumed by the sheet itself.
        bottomSheet.setOnClickListener(view->{
        });
        smallPartLayout=(LinearLayout)findViewById(R.id.small_part);
        controlsLayout=(RelativeLayout)findViewById(R.id.controls);
        controls2Layout=(RelativeLayout)findViewById(R.id.controls2);
        playbackControls=(RelativeLayout)findViewById(R.id.playback_controls);
        progressBarLayout = (LinearLayout) findViewById(R.id.progress_bar);
        downButton = (ImageView) findViewById(R.id.down);

        metadataLayout = (LinearLayout) findViewById(R.id.metadata);
        // Tapping the metadata toggles the sheet between expanded and collapsed; the state
        // callback further down also sets downButton as the sheet moves through its states.
        metadataLayout.setOnClickListener(view -> {
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                downButton.setVisibility(View.GONE);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                downButton.setVisibility(View.VISIBLE);
            }
        });

        smallPartLayout.setOnClickListener(view -> {
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        // Dragging, settling and expanded hide the compact controls2 row and show the down arrow;
        // collapsed reverses both. Other states, such as hidden, leave both views as they are.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view,int state) {
                switch (state) {
                    case BottomSheetBehavior.STATE_DRAGGING:
                    case BottomSheetBehavior.STATE_SETTLING:
                    case BottomSheetBehavior.STATE_EXPANDED:{
                        controls2Layout.setVisibility(View.GONE);
                        downButton.setVisibility(View.VISIBLE);
                    }
                    break;
                    case BottomSheetBehavior.STATE_COLLAPSED: {
                        controls2Layout.setVisibility(View.VISIBLE);
                        downButton.setVisibility(View.GONE);
                    }
                }
            }
            @Override
            public void onSlide(@NonNull View view, float v) {}
        });

        // Tapping the video header closes the embedded video and restores the player views.
        videoHeader.setOnClickListener(view->{
            closeVideo();
        });

        playQueue = (RecyclerView) findViewById(R.id.play_queue);
        playerContainer = (RelativeLayout) findViewById(R.id.layout_player_container);
        albumImage = (ImageView) findViewById(R.id.image);
        backgroundImage = (ImageView) findViewById(R.id.bg_image);
        statusText = (TextView) findViewById(R.id.status);
        closeText = (TextView) findViewById(R.id.control_close);
        downloadProgress = (LineProgress) findViewById(R.id.line_download);

        downloadText = (TextView) findViewById(R.id.txt_download_text);
        downloadProgressText = (TextView) findViewById(R.id.txt_download_progress);
        downloadLayout = (RelativeLayout) findViewById(R.id.layout_download);
        notificationLayout = (RelativeLayout) findViewById(R.id.layoutNotification);
        notificationImage = (ImageView) findViewById(R.id.imgNotificaiton);
        notificationText = (TextView) findViewById(R.id.txtNotification);

        rootLayout = (RelativeLayout) findViewById(R.id.root);

        // Tapping the notice cancels both pending timers and runs the dismiss step at once, which
        // slides the notice out and schedules the next one 600 ms later. Before the first notice
        // both runnables are null and the tap does nothing.
        notificationLayout.setOnClickListener(view -> {
            if (dismissNotificationRunnable != null && hideNotificationRunnable != null) {
                notificationHandler.removeCallbacks(dismissNotificationRunnable);
                handler.removeCallbacks(hideNotificationRunnable);
                dismissNotificationRunnable.run();
            }
        });

        downloadLayout.setOnClickListener(view -> {
            Navigator.openDownloads();
        });

        closeText.setOnClickListener(view -> {
            // Sends BackgroundPlayer.ACTION_CLOSE as a broadcast through a PendingIntent; a
            // cancelled PendingIntent is only printed.
            try {
                PendingIntent.getBroadcast(PlayerActivity.this, 123789,
                        new Intent(BackgroundPlayer.ACTION_CLOSE),
                        PendingIntent.FLAG_UPDATE_CURRENT).send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        });

        downloadList = (RecyclerView) findViewById(R.id.download_list);
        downloadList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                downloadList.getContext(),
                ((LinearLayoutManager)downloadList.getLayoutManager()).getOrientation()
        );
        mDividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_recycler_view));
        downloadList.addItemDecoration(mDividerItemDecoration);

        downloadAdapter = new DownloadAdapter(this);
        downloadList.setAdapter(downloadAdapter);

        // The activity is registered as a listener before start() is called on the manager.
        DownloadManager.register(PlayerActivity.this);
        DownloadManager.start();

        menuList = (RecyclerView) findViewById(R.id.menu_list);
        menuList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        DividerItemDecoration m2DividerItemDecoration = new DividerItemDecoration(
                menuList.getContext(),
                ((LinearLayoutManager)menuList.getLayoutManager()).getOrientation()
        );
        m2DividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_recycler_view));
        menuList.addItemDecoration(m2DividerItemDecoration);

        menuAdapter = new MenuAdapter(this);
        menuList.setAdapter(menuAdapter);

        bindSongInfo();
        bindSeekBar();
        bindControlButtons();
    }

    private void bindControlButtons() {
        repeatButton = (ImageButton) findViewById(R.id.control_repeat);
        backwardButton = (ImageButton) findViewById(R.id.control_backward);
        playPauseButton = (ImageButton) findViewById(R.id.control_play_pause);
        playPauseButton2 = (ImageButton) findViewById(R.id.control_play_pause2);
        forwardButton = (ImageButton) findViewById(R.id.control_forward);
        shuffleButton = (ImageButton) findViewById(R.id.control_shuffle);
        controlProgressBar = (ProgressBar) findViewById(R.id.control_progress_bar);
        controlProgressBar2 = (ProgressBar) findViewById(R.id.control_progress_bar2);

        repeatButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        playPauseButton2.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
    }

    private void bindSongInfo() {
        songName = (TextView) findViewById(R.id.song_name);
        artistName = (TextView) findViewById(R.id.artist_name);
    }

    /**
     * Runs on each successful connection: sets a fresh vertical layout manager, replaces any old
     * scroll listeners with one new one, and attaches a new touch helper for swipe and drag.
     */
    private void setupPlayQueue() {
        playQueue.setLayoutManager(new LinearLayoutManager(PlayerActivity.this));
        playQueue.setClickable(true);
        playQueue.setLongClickable(true);

        playQueue.clearOnScrollListeners();
        playQueue.addOnScrollListener(createScrollListener());
        touchHelper = new ItemTouchHelper(createQueueListener());
        touchHelper.attachToRecyclerView(playQueue);
    }

    private void bindSeekBar() {
        currentTime = (TextView) findViewById(R.id.current_time);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        endTime = (TextView) findViewById(R.id.end_time);
        seekDisplay = (TextView) findViewById(R.id.seek_display);

        seekBar.setOnSeekBarChangeListener(this);
    }

    Runnable hideNotificationRunnable;
    Runnable dismissNotificationRunnable;
    /**
     * Shows finished-download notices one at a time. Each notice slides in from the end over 250
     * ms, auto-dismisses after 3000 ms, slides out, and 600 ms later clears currentNotification
     * and calls this method again, so queued notices appear about 3.6 seconds apart. With nothing
     * queued the notice view is hidden.
     */
    private void showNextNotification() {
        if (currentNotification != null) {
            return;
        }

        if (pendingNotifications.size() > 0) {
            currentNotification = pendingNotifications.remove(0);
            // Audio-stream media is labelled MP3; every other kind is labelled MP4.
            String type = currentNotification.media.getKind() == MediaKind.AUDIO_STREAM ? "MP3" : "MP4";

            notificationText.setText(String.format(Locale.getDefault(),
                    this.getString(R.string.downloaded),
                    type,
                    currentNotification.media.getTitle()));

            final RelativeLayout finalRootLayout = rootLayout;

            Transition transition = new Slide(Gravity.END);
            transition.setDuration(250L);
            transition.addTarget(notificationLayout);
            // The delayed transition animates the visibility change made just below, so the notice
            // slides in instead of appearing at once.
            TransitionManager.beginDelayedTransition(finalRootLayout, transition);

            notificationLayout.setVisibility(View.VISIBLE);
            // Replaced for each notice, so the click handler and dismiss step always reach the
            // runnables of the notice now showing.
            hideNotificationRunnable = () -> {
                currentNotification = null;
                showNextNotification();
            };

            dismissNotificationRunnable = () -> {
                Transition hideTransition = new Slide(Gravity.END);
                hideTransition.setDuration(250L);
                hideTransition.addTarget(notificationLayout);
                TransitionManager.beginDelayedTransition(finalRootLayout,
                        hideTransition
                );
                notificationLayout.setVisibility(View.GONE);
                // Posted on the other handler so the click handler can cancel this step
                // independently of the dismiss timer.
                handler.postDelayed(hideNotificationRunnable, 600);
            };
            notificationHandler.postDelayed(dismissNotificationRunnable, 3000);
        } else {
            notificationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * onSwiped skips RecyclerView.NO_POSITION; onMove forwards both indices to the queue only
     * while a service is connected.
     */
    private ItemTouchHelper.SimpleCallback createQueueListener() {
        return new QueueTouchCallback() {
            @Override
            public void onSwiped(final int index) {
                if (index != RecyclerView.NO_POSITION) {
                    playerService.getPlayQueue().removeAt(index);
                }
            }

            @Override
            public void onMove(final int sourceIndex, final int targetIndex) {
                final PlayerController service = playerService;
                if (service != null) {
                    service.getPlayQueue().move(sourceIndex, targetIndex);
                }
            }
        };
    }

    /**
     * Item callbacks from the queue adapter: menu requests open the popup only for items still in
     * the queue, clicks ask the service to play the item, and drag handles start a drag through
     * the current touch helper.
     */
    private QueueItemCallbacks.Listener createItemListener() {
        return new QueueItemCallbacks.Listener() {
            @Override
            public void onMenuRequested(@NonNull final PlayerCallbacks item, View view) {
                final PlayerController service = playerService;
                if (service == null) {
                    return;
                }

                // An index of -1 means the item is no longer in the queue, so no menu is shown.
                final int index = service.getPlayQueue().indexOf(item);
                if (index != -1) {
                    showQueueItemMenu(item, view);
                }
            }

            @Override
            public void onItemClick(@NonNull final PlayerCallbacks item, final View view) {
                final PlayerController service = playerService;
                if (service != null) {
                    service.selectItem(item);
                }
            }

            @Override
            public void onStartDrag(QueueViewHolder holder) {
                if (touchHelper != null) {
                    touchHelper.startDrag(holder);
                }
            }
        };
    }

    /**
     * Reverses showVideo: shows the player container and queue, hides and empties the video areas,
     * destroys the web view and drops the reference. The sheet stays visible only while a service
     * is connected and is collapsed either way. Any exception, including one from a missing web
     * view, is printed and the remaining steps after it are skipped.
     */
    public void closeVideo(){
        try {
            playerContainer.setVisibility(View.VISIBLE);
            playQueue.setVisibility(View.VISIBLE);
            nonVideoLayout.setVisibility(View.GONE);
            nonVideoLayout.removeView(videoWebView);
            videoLayout.removeAllViews();
            videoWebView.destroy();
            videoWebView = null;

            if(playerService!=null){
                bottomSheet.setVisibility(View.VISIBLE);
            }else{
                bottomSheet.setVisibility(View.GONE);
            }

            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Recomputes the download strip from the adapter's items. Items with status 0 to 6 count as
     * active and their progress values are averaged; with no active items the strip is hidden,
     * with one it names that item, and with several it shows the count. Example: two active items
     * at 40 and 70 give (40 + 70) / 2 = 55, shown as "%55".
     */
    public void updateDownloadProgress() {
        int totalProgress = 0;
        int totalDownloading = 0;
        ArrayList<DownloadItem> items = downloadAdapter.items;

        ArrayList<DownloadItem> activeItems = new ArrayList<>();
        for (DownloadItem item : items) {
            // Statuses 0 to 6 are downloads that have not finished yet
            if (item.status >= 0 && item.status <= 6) {
                activeItems.add(item);
                totalProgress += item.progress;
            }
        }

        totalDownloading = activeItems.size();
        // When no item is active this is 0 / 0 in float, which is NaN and casts to 0; the branch
        // below then returns without using it.
        int progress = (int) ((float) totalProgress / totalDownloading);
        if (totalDownloading == 0) {
            downloadLayout.setVisibility(View.GONE);
            return;
        } else if (totalDownloading == 1) {
            String type = activeItems.get(0).media.getKind() == MediaKind.AUDIO_STREAM ? "MP3" : "MP4";
            downloadText.setText(String.format(Locale.getDefault(),
                    getString(R.string.downloading),
                    type,
                    activeItems.get(0).media.getTitle()));

            if (progress > 0) {
                // "%%" prints a literal percent sign before the number, so 55 becomes "%55"; zero
                // progress shows an empty label instead of "%0".
                downloadProgressText.setText(String.format(Locale.getDefault(), "%%%d", progress));
            } else {
                downloadProgressText.setText("");
            }

            downloadProgress.setProgress(progress);
        } else {
            downloadText.setText(String.format(Locale.getDefault(),
                    getString(R.string.cont),
                    totalDownloading));

            if (progress > 0) {
                downloadProgressText.setText(String.format(Locale.getDefault(), "%%%d", progress));
            } else {
                downloadProgressText.setText("");
            }

            downloadProgress.setProgress(progress);
        }

        downloadLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(final View v) {
        if (playerService == null) {
            return;
        }

        if (v.getId() == repeatButton.getId()) {
            playerService.toggleRepeat();
        } else if (v.getId() == backwardButton.getId()) {
            playerService.previous();
        } else if (v.getId() == playPauseButton.getId() || v.getId() == playPauseButton2.getId()) {
            playerService.playPause();
        } else if (v.getId() == forwardButton.getId()) {
            playerService.next();
        } else if (v.getId() == shuffleButton.getId()) {
            playerService.toggleShuffle();
        }
    }

    @Override
    public void onProgressChanged(final SeekBar bar, final int i, final boolean fromUser) {
        if (fromUser) {
            String formatted = TimeUtils.format(i / 1000);

            currentTime.setText(formatted);
            seekDisplay.setText(formatted);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (recreateOnResume) {
            recreate();
            recreateOnResume = false;
        }
    }
    @Override
    public void onStartTrackingTouch(final SeekBar bar) {
        seeking = true;
        seekDisplay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(final SeekBar bar) {
        if (playerService != null) {
            playerService.seekTo(bar.getProgress());
        }
        seekDisplay.setVisibility(View.GONE);
        seeking = false;
    }

    @Override
    public void onDownloadStarted(final DownloadItem item) {
        // runOnUiThread runs the update directly when already on the main thread and posts it
        // otherwise, so adapter changes always happen there.
        runOnUiThread(() -> {
            downloadAdapter.add(item);
            updateDownloadProgress();
        });
    }

    /**
     * The index is looked up again when the menu item is tapped because the queue may have changed
     * while the popup was open; a missing item is left alone, and a missing service returns false.
     */
    private void showQueueItemMenu(@NonNull final PlayerCallbacks item,
                                   @NonNull final View view) {
        final PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenu()
                 .add(47, 0, 0, getString(R.string.remove))
                 .setOnMenuItemClickListener(m -> {
                     final PlayerController service = playerService;
                     if (service == null) {
                         return false;
                     }
                     final int queueItemIndex = service.getPlayQueue().indexOf(item);
                     if (queueItemIndex != -1) {
                         playerService.getPlayQueue().removeAt(queueItemIndex);
                     }
                     return true;
                 });

        popupMenu.show();
    }

    @Override
    public void onDownloadRemoved(final DownloadItem item) {
        runOnUiThread(() -> {
            downloadAdapter.remove(item);
            updateDownloadProgress();
        });
    }

    @Override
    public void onPlayerStateChanged(int state, int repeatMode, boolean isShuffled, PlaybackParameters params) {
        updatePlayButtons(state);
        updatePlayQueueAdapter();
        updateRepeatShuffle(repeatMode, isShuffled);
    }

    @Override
    public void onPlaybackProgress(int pos, int dur, int buffered) {
        // The buffered percentage is scaled against the maximum the bar holds at this moment,
        // before setMax(dur) below changes it. Example: max 200000 and buffered 25 give a
        // secondary progress of 50000.
        int bufferedProgress = (int) (seekBar.getMax() * (buffered / 100f));
        seekBar.setSecondaryProgress(bufferedProgress);

        seekBar.setMax(dur);
        endTime.setText(TimeUtils.format(dur / 1000));

        // During a drag only the maximum and end time change; the thumb and current time wait
        // until the drag ends.
        if (! seeking) {
            seekBar.setProgress(pos);
            currentTime.setText(TimeUtils.format(pos / 1000));
        }
    }

    @Override
    public void onMediaChanged(final MediaItem item) {
        if (item == null) {
            return;
        }

        // Loads the thumbnail as a bitmap into both the album image and the blurred background;
        // the start, failure and cleared callbacks are empty, so the previous artwork stays on
        // screen if loading fails.
        ImageLoader.with(PlayerActivity.this)
                   .asBitmap()
                   .load(item.getThumbnailUrl())
                   .into(new CustomTarget<Bitmap>() {
                       @Override
                       public void onLoadStarted(Drawable placeholder) {

                       }

                       @Override
                       public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {
                           albumImage.setImageBitmap(resource);
                           backgroundImage.setImageBitmap(resource);
                       }

                       @Override
                       public void onLoadFailed(Drawable errorDrawable) {

                       }

                       @Override
                       public void onLoadCleared(Drawable placeholder) {

                       }
                   });

        songName.setText(item.getTitle());
        artistName.setText(item.getUploader());

        endTime.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStatusChanged(
            final MediaItem item,
            final int state,
            final int progress) {
        if (item == null) {
            return;
        }

        runOnUiThread(() -> {
            ImageLoader.with(PlayerActivity.this)
                       .asBitmap()
                       .load(item.getThumbnailUrl())
                       .into(new ArtworkTarget(PlayerActivity.this));

            songName.setText(item.getTitle());
            artistName.setText(item.getUploader());

            // -1 and -2 show error texts; 1, 2 and 3 show their text followed by the progress, for
            // example state 2 with progress 40 gives "<preparing text> - %40"; 0 adds the progress
            // only when it is above zero; 4 hides the text. Any other state leaves the status text
            // as it was.
            switch (state) {
                case -1: {
                    String text = getString(R.string.state_load_error);
                    statusText.setText(text);
                    statusText.setVisibility(View.VISIBLE);
                    break;
                }

                case -2: {
                    String text = getString(R.string.state_error);
                    statusText.setText(text);
                    statusText.setVisibility(View.VISIBLE);
                    break;
                }

                case 3: {
                    String text = getString(R.string.state_converting);
                    String progressText = String.format(Locale.getDefault(), "%s - %%%d", text, progress);

                    statusText.setText(progressText);
                    statusText.setVisibility(View.VISIBLE);
                    break;
                }

                case 2: {
                    String text = getString(R.string.state_preparing);
                    String progressText = String.format(Locale.getDefault(), "%s - %%%d", text, progress);

                    statusText.setText(progressText);
                    statusText.setVisibility(View.VISIBLE);
                    break;
                }

                case 1: {
                    String text = getString(R.string.state_queue);
                    String progressText = String.format(Locale.getDefault(), "%s - %%%d", text, progress);

                    statusText.setText(progressText);
                    statusText.setVisibility(View.VISIBLE);
                    break;
                }

                case 0: {
                    String displayText = getString(R.string.state_wait);
                    if (progress > 0) {
                        displayText = String.format(Locale.getDefault(), "%s - %%%d", displayText, progress);
                    }

                    statusText.setText(displayText);
                    statusText.setVisibility(View.VISIBLE);
                    break;
                }

                case 4:
                    // INVISIBLE keeps the text's space in the layout, so the views around it do
                    // not shift when the status disappears.
                    statusText.setVisibility(View.INVISIBLE);
                    break;
            }
        });
    }

    /**
     * Sets the repeat icon from the mode; a mode outside the three cases keeps the current icon.
     * Shuffle is shown by opacity: 255 is fully opaque, while 77 on the 0 to 255 scale draws the
     * button at about 30%.
     */
    private void updateRepeatShuffle(final int repeatMode, final boolean shuffled) {
        // Repeat modes: 0 off, 1 repeat one, 2 repeat all
        switch (repeatMode) {
            case Player.REPEAT_MODE_OFF:
                repeatButton.setImageResource(R.drawable.exo_controls_repeat_off);
                break;
            case Player.REPEAT_MODE_ONE:
                repeatButton.setImageResource(R.drawable.exo_controls_repeat_one);
                break;
            case Player.REPEAT_MODE_ALL:
                repeatButton.setImageResource(R.drawable.exo_controls_repeat_all);
                break;
        }

        int alpha;
        if (shuffled) {
            alpha = 255;
        } else {
            alpha = 77;
        }

        shuffleButton.setImageAlpha(alpha);
    }

    /**
     * Picks the play, pause or replay icon for both button copies and either shows the buttons or
     * swaps them for the progress spinners. Starting playback also closes any open video view.
     */
    private void updatePlayButtons(final int state) {
        // Only states 124, 126 and 128 show the play/pause button; any other state shows the spinner
        switch (state) {

            case PlayerEvents.STATE_PAUSED:
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_white);
                playPauseButton2.setImageResource(R.drawable.ic_play_arrow_white);
                break;
            case PlayerEvents.STATE_PLAYING:
                if(videoWebView!=null){
                    closeVideo();
                }
                playPauseButton.setImageResource(R.drawable.ic_pause_white);
                playPauseButton2.setImageResource(R.drawable.ic_pause_white);
                break;
            case PlayerEvents.STATE_COMPLETED:
                playPauseButton.setImageResource(R.drawable.ic_replay_white);
                playPauseButton2.setImageResource(R.drawable.ic_replay_white);
                break;
        }

        if (state == PlayerEvents.STATE_PAUSED ||
                state == PlayerEvents.STATE_PLAYING ||
                state == PlayerEvents.STATE_COMPLETED) {
            playPauseButton.setClickable(true);
            playPauseButton2.setClickable(true);
            playPauseButton.setVisibility(View.VISIBLE);
            playPauseButton2.setVisibility(View.VISIBLE);
            controlProgressBar.setVisibility(View.GONE);
            controlProgressBar2.setVisibility(View.GONE);
        } else {
            playPauseButton.setClickable(false);
            playPauseButton2.setClickable(false);
            playPauseButton.setVisibility(View.INVISIBLE);
            playPauseButton2.setVisibility(View.INVISIBLE);
            controlProgressBar.setVisibility(View.VISIBLE);
            controlProgressBar2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDownloadsLoaded(ArrayList<DownloadItem> items) {
        downloadAdapter.setItems(items);
        updateDownloadProgress();
    }

    @Override
    public void onDownloadUpdated(DownloadItem item) {
        runOnUiThread(() -> {
            downloadAdapter.update(item);
            updateDownloadProgress();

            // Status 7 means the download has finished
            if (item.status == DownloadManager.STATUS_DONE) {
                pendingNotifications.add(item);
                showNextNotification();

                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("downloads", prefs.getInt("downloads", 0) + 1);
                editor.apply();
            }
        });
    }

    @Override
    public void onDownloadChanged(DownloadItem item) {
        runOnUiThread(() -> {
            downloadAdapter.update(item);
            updateDownloadProgress();
        });
    }
    private LinearLayout nonVideoLayout;
    /**
     * Replaces the player container and queue with the embedded video. The web view is created
     * once and reused: above KitKat it is a VideoWebview with a chrome client that handles
     * fullscreen, otherwise a PlainVideoWebview. Each call loads the given id against the
     * configured base URL and expands the sheet; any exception is printed.
     */
    public void showVideo(String videoId){
        try{
            playerContainer.setVisibility(View.GONE);
            playQueue.setVisibility(View.GONE);
            nonVideoLayout.setVisibility(View.VISIBLE);
            if(videoWebView==null) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    videoWebView = new VideoWebview(this);
                    videoChromeClient = new VideoChromeClient(nonVideoLayout, videoLayout, null, (VideoSurface) videoWebView);
                    // Entering fullscreen unlocks rotation to follow the sensor, hides the status
                    // bar, keeps the screen on, dims the system bars and shows the fullscreen
                    // video layout; leaving reverses each step and locks portrait.
                    videoChromeClient.setFullscreenListener(isFullscreen -> {
                        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
                        if (isFullscreen) {
                            PlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            PlayerActivity.this.getWindow().setAttributes(attrs);
                            PlayerActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                            videoLayout.setVisibility(View.VISIBLE);
                        } else {
                            videoLayout.setVisibility(View.GONE);
                            PlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            PlayerActivity.this.getWindow().setAttributes(attrs);
                            PlayerActivity.this.getWindow().getDecorView().setSystemUiVisibility(0);
                        }

                    });
                    videoWebView.setWebChromeClient(videoChromeClient);
                } else
                    videoWebView = new PlainVideoWebview(this);
                videoWebView.setWebViewClient(new VideoSurface.VideoClient());
                // A zero height with weight 1 lets the parent layout size the web view from its
                // leftover space.
                nonVideoLayout.addView(videoWebView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1.0f));
            }
            // The view is passed to loadVideo through its concrete type, since each class has its
            // own loadVideo.
            if(videoWebView instanceof VideoWebview)
                ((VideoWebview)videoWebView).loadVideo(AppContext.getInstance().component.settings.baseUrl, videoId);
            else if(videoWebView instanceof PlainVideoWebview)
                ((PlainVideoWebview)videoWebView).loadVideo(AppContext.getInstance().component.settings.baseUrl, videoId);
            bottomSheet.setVisibility(View.VISIBLE);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
