/*
 * Shows a scrollable list of songs, videos and local files that comes from one of three places: a
 * paged search, a playlist fetched by id, or a local source such as downloads or favourites.
 * Constructors store the request in the pending fields or in itemSource, and onViewCreated starts
 * the matching load once the views are bound. Every load path ends in showResults or
 * appendResults, which build the adapter rows. The scroll listener, loadMoreResults and
 * appendResults share the loadingMore, hasNextPage and allResultsLoaded flags to page through
 * search results. Taps and per-row menus turn rows into MediaItem objects that are queued for
 * playback or download.
 */
package aab.milevex.fragments;

import app.milevex.AppContext;
import aab.descargarmusica.R;
import aab.descargarmusica.WatchActivity;
import aab.descargarmusica.adapters.SearchAdapter;
import app.milevex.api.ApiClient;
import aab.descargarmusica.api.response.StreamInfo;
import app.milevex.billing.PurchaseManager;
import aab.descargarmusica.database.DBManager;
import aab.descargarmusica.database.FavouriteEntry;
import app.milevex.dialogs.ConfirmDialog;
import aab.descargarmusica.dialogs.RenameDialog;
import aab.descargarmusica.download.DownloadItem;
import aab.descargarmusica.download.DownloadManager;
import app.milevex.model.AudioFormat;
import app.milevex.model.AudioItem;
import aab.descargarmusica.model.HeaderItem;
import aab.descargarmusica.model.ListItem;
import app.milevex.model.MediaItem;
import app.milevex.model.MediaKind;
import aab.descargarmusica.model.PlayAllItem;
import aab.descargarmusica.model.PromoItem;
import aab.descargarmusica.navigation.Navigator;
import app.milevex.player.MainActivity;
import aab.descargarmusica.player.queue.PlayQueue;
import aab.descargarmusica.util.AppInit;
import aab.descargarmusica.util.LocalMediaUtils;
import aab.descargarmusica.util.QueuePlayer;
import aab.descargarmusica.util.SearchService;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InfoItemsFragment extends Fragment{

    protected AppInit appInit=new AppInit();
    /**
     * Holds the latest search or playlist request. search and loadPlaylist dispose the previous
     * one before starting another, and onDestroyView disposes it.
     */
    protected Disposable disposable;
    protected SearchAdapter adapter;
    /**
     * These three flags decide whether scrolling to the end fetches another page. All of them must
     * allow it: hasNextPage is true, loadingMore is false, and allResultsLoaded is false.
     */
    private boolean loadingMore=false;
    private boolean allResultsLoaded=false;
    private boolean hasNextPage=false;

    /**
     * Paging state that search sets and loadMoreResults advances. pageNumber is 1 after search,
     * and the first loadMoreResults sends 2.
     */
    public String searchQuery = "";
    public int pageNumber = 1;
    public String nextPageUrl = null;
    /**
     * Requests passed to the constructors. onViewCreated runs each once and then clears it, so a
     * later view creation does not repeat the request.
     */
    public String pendingQuery = null;
    public String pendingPlaylistId = null;
    public String pendingPlaylistName = null;
    /**
     * Unlike the pending fields, this is never cleared, so the local list is reloaded every time
     * the view is created.
     */
    public ItemSource itemSource = null;

    /**
     * These fields are filled by ButterKnife.bind in onCreateView, so they are null until then.
     * They must not be touched before the view exists.
     */
    @BindView(R.id.loader_layout)
    public RelativeLayout loaderLayout;

    @BindView(R.id.no_result_layout)
    public RelativeLayout noResultLayout;

    @BindView(R.id.recycler_view)
    public RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment machinery. bind then resolves
        // the @BindView ids against this inflated tree.
        View v=inflater.inflate(R.layout.fragment_info_items,container,false);
        ButterKnife.bind(this,v);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The bodies are empty, but setting a listener makes each layout clickable. The layout
        // then takes taps itself instead of letting them reach the views under it.
        noResultLayout.setOnClickListener(v->{


        });

        loaderLayout.setOnClickListener(v->{

        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false));

        // The divider's orientation is read from the vertical layout manager set on the line
        // above, so that line has to run first.
        DividerItemDecoration divider=new DividerItemDecoration(recyclerView.getContext(),((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation());
        divider.setDrawable(getResources().getDrawable(R.drawable.divider_recycler_view));
        recyclerView.addItemDecoration(divider);

        adapter=new SearchAdapter(getActivity());
        // The adapter forwards row events here. In this listener, video and audio clicks start
        // downloads, and item clicks start playback or navigation.
        adapter.listener=new SearchAdapter.Listener() {
            // Builds a VIDEO_STREAM item from the search result and hands it to DownloadManager.
            // Nothing is played here.
            @Override
            public void onVideoClick(SearchService.SearchResult item, int position) {
                MediaItem mi=new MediaItem(MediaKind.VIDEO_STREAM, item.id, item.title);
                mi.setDuration(item.duration);
                mi.setThumbnailUrl(item.thumbnailUrl);
                mi.setUploader(item.uploader);
                DownloadManager.enqueue(new DownloadItem(mi),getActivity());
            }

            // Same as the video case, but as AUDIO_STREAM, and it also copies the result's
            // downloaded flag.
            @Override
            public void onAudioClick(SearchService.SearchResult item, int position) {
                MediaItem mi=new MediaItem(MediaKind.AUDIO_STREAM, item.id, item.title);
                mi.setDownloaded(item.downloaded);
                mi.setDuration(item.duration);
                mi.setThumbnailUrl(item.thumbnailUrl);
                mi.setUploader(item.uploader);
                DownloadManager.enqueue(new DownloadItem(mi),getActivity());
            }

            // The action depends on the row type. Search results are played or opened, a header
            // opens its section, and the promo row opens the configured support URL. When append
            // is true, the clicked track goes to the queue instead of replacing playback, and a
            // toast confirms it.
            @Override
            public void onItemClick(ArrayList<ListItem> items, int position, boolean append) {
                ListItem item=items.get(position);

                if(item instanceof SearchService.SearchResult){
                    // A local file tries three outlets in turn. First comes a one-time install
                    // prompt for the configured external player, then sending the file to that
                    // player, and then, on KitKat and older, a plain view intent. If none of them
                    // returns, the file falls through to in-app playback below.
                    if(((SearchService.SearchResult)item).kind==MediaKind.FILE){
                        try{
                            // The prompt appears only when a package name is configured and not
                            // blank, that package is not installed, and the flag has not been set
                            // yet.
                            if(AppContext.getInstance().config.features.externalPlayer.packageName!=null && AppContext.getInstance().config.features.externalPlayer.packageName.trim().length()>0){
                                String pkg=AppContext.getInstance().config.features.externalPlayer.packageName.trim();
                                if(!AppContext.isPackageInstalled(pkg,getActivity().getPackageManager())){
                                    SharedPreferences pref=getActivity().getPreferences(Context.MODE_PRIVATE);
                                    // The flag is written before the dialog opens, so the install
                                    // prompt appears at most once, whichever button is pressed.
                                    // getPreferences(MODE_PRIVATE) is the activity's private preferences
                                    // file, so the flag is kept per activity.
                                    if(!pref.getBoolean("external-player-popup-shown",false)){
                                        SharedPreferences.Editor editor=pref.edit();
                                        editor.putBoolean("external-player-popup-shown",true);
                                        editor.apply();

                                        // The positive button hands the configured package name to
                                        // AppContext.openExternal. The dialog texts all come from
                                        // the same externalPlayer config block.
                                        ConfirmDialog dialog=new ConfirmDialog(getActivity(),()->{
                                            AppContext.openExternal(getActivity(),AppContext.getInstance().config.features.externalPlayer.packageName.trim());
                                        });
                                        dialog.setHeading(AppContext.getInstance().config.features.externalPlayer.title);
                                        dialog.setBody(AppContext.getInstance().config.features.externalPlayer.message);
                                        dialog.setHint(AppContext.getInstance().config.features.externalPlayer.hint);
                                        dialog.setNegativeLabel(AppContext.getInstance().config.features.externalPlayer.negativeText);
                                        dialog.setPositiveLabel(AppContext.getInstance().config.features.externalPlayer.positiveText);
                                        dialog.setDismissible(true);
                                        dialog.show();
                                        return;
                                    }
                                }
                            }
                        } catch(Exception e){
                            e.printStackTrace();
                        }

                        try{
                            // This runs when a player package is configured, even if the check
                            // above found it missing. In that case startActivity throws
                            // ActivityNotFoundException, which is caught below, and the file goes
                            // on to the next outlet.
                            if(AppContext.getInstance().config.features.externalPlayer.packageName!=null && AppContext.getInstance().config.features.externalPlayer.packageName.trim().length()>0){
                                SearchService.SearchResult sr=(SearchService.SearchResult)item;
                                Intent intent=new Intent(Intent.ACTION_SEND);
                                intent.setPackage(AppContext.getInstance().config.features.externalPlayer.packageName.trim());
                                // The extras carry the track's metadata, its path, its local id
                                // and the app's download directory, so the receiving player can
                                // find the file.
                                intent.setType("audio/mpeg");
                                intent.putExtra("title",sr.title);
                                intent.putExtra("channelTitle",sr.uploader);
                                intent.putExtra("data",sr.path);
                                intent.putExtra("thumbnailUrl",sr.thumbnailUrl);
                                intent.putExtra("localID",sr.localId);
                                intent.putExtra("dir",AppContext.getInstance().downloadDir);
                                getActivity().startActivity(intent);
                                return;
                            }
                        } catch(ActivityNotFoundException e){
                            e.printStackTrace();

                        } catch(Exception e){
                            e.printStackTrace();
                        }

                        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT){
                            Intent intent=new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(((SearchService.SearchResult)item).path)),"audio/mpeg");
                            startActivity(intent);
                            return;
                        }

                    }

                    try{
                        // For a video stream, the path is treated as a URI and handed to any app
                        // that handles video/mp4. Whether that succeeds or throws, the method
                        // returns here.
                        if(((SearchService.SearchResult)item).kind==MediaKind.VIDEO_STREAM){
                            Intent intent=new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(((SearchService.SearchResult)item).path), "video/mp4");
                            getActivity().startActivity(intent);
                            return;
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                        return;
                    }

                    // ref counts every row and pos counts only search results, so plpos is the
                    // clicked row's index within the queue. Example: rows are [PlayAll, Header,
                    // r0, r1, r2] and position is 3. When ref is 3, pos is 1, so plpos becomes 1
                    // and r1 is chosen.
                    int plpos=0;
                    int ref=0;
                    int pos=0;
                    List<MediaItem> queue=new ArrayList<>();
                    for(ListItem li:items){
                        if(li instanceof SearchService.SearchResult){
                            SearchService.SearchResult sr=(SearchService.SearchResult)li;
                            MediaItem mi=new MediaItem(MediaKind.AUDIO_STREAM, sr.id, sr.title);
                            mi.setDuration(sr.duration);
                            mi.setThumbnailUrl(sr.thumbnailUrl);
                            if(sr.kind==MediaKind.FILE){
                                mi.getAudioItems().add(new AudioItem(sr.path, AudioFormat.MP3, 250, null));
                                Log.d("XXXTEST", sr.title+" => "+sr.path);
                                mi.setLocalId(""+sr.localId);
                            }
                            // The item is built as AUDIO_STREAM and then given the row's real
                            // kind. A file therefore keeps FILE together with the path-based
                            // AudioItem added above.
                            mi.setKind(sr.kind);
                            mi.setUploader(sr.uploader);
                            mi.setDownloaded(sr.downloaded);
                            queue.add(mi);
                            if(ref==position) plpos=pos;
                            pos=pos+1;
                        }
                        ref++;
                    }

                    // only the clicked item is played
                    PlayQueue pl=new PlayQueue(queue.get(plpos));
                    // The third argument is the opposite of append, so a normal tap and an append
                    // tap reach QueuePlayer with opposite values.
                    QueuePlayer.play(getActivity(), pl,!append,false);
                    if(append){
                        try{
                            Toast.makeText(getActivity(),getActivity().getString(R.string.added_to_queue),Toast.LENGTH_SHORT).show();
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                } else if(item instanceof HeaderItem){
                    // The header's title is the search query passed to showResults, and that title
                    // is what opens the section.
                    Navigator.openSection(((HeaderItem)item).title);
                } else if(item instanceof PromoItem){
                    openInChrome(AppContext.getInstance().config.links.supportUrl);
                }
            }

            // Only search-result rows have a menu. Long presses on header, promo or play-all rows
            // are ignored.
            @Override
            public void onItemMenu(ListItem item, View v) {
                if(item instanceof SearchService.SearchResult){
                    showItemMenu((SearchService.SearchResult)item,v);
                }

            }
        };

        recyclerView.setAdapter(adapter);
        // onScrollStateChanged only calls super. Paging is handled in onScrolled.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager manager=(LinearLayoutManager)recyclerView.getLayoutManager();
                // load the next page once the last item becomes visible
                if(hasNextPage && !loadingMore && manager!=null && manager.findLastVisibleItemPosition()==(adapter.items.size()-1) && !allResultsLoaded){
                    // Posted rather than run inline because RecyclerView does not allow adapter
                    // changes from inside its scroll or layout pass. loadingMore is set before the
                    // block is posted, so later callbacks do not post another load.
                    loadingMore=true;
                    recyclerView.post(()->{
                        adapter.setLoadingMore(true);
                        loadMoreResults();
                    });
                }
            }
        });

        // Search is checked before the playlist. Each constructor sets only one kind of request,
        // so only one of these blocks runs for a given instance.
        if(pendingQuery!=null){
            search(pendingQuery);
            pendingQuery=null;
        }

        if(pendingPlaylistId!=null && pendingPlaylistName!=null){
            loadPlaylist(pendingPlaylistName,pendingPlaylistId);
            pendingPlaylistId=null;
            pendingPlaylistName=null;
        }

        // The DOWNLOADED, ALL and DOWNLOADED_VIDEOS lists come straight from LocalMediaUtils.
        // FAVOURITES is read from the database without blocking the UI. None of these has a header
        // or a next page, so scroll paging stays off.
        if(itemSource!=null && getActivity()!=null){
            if(itemSource==ItemSource.DOWNLOADED){
                showResults(LocalMediaUtils.getDownloaded(getActivity()),null,false);
            } else if(itemSource==ItemSource.ALL){
                showResults(LocalMediaUtils.getAll(getActivity()),null,false);
            } else if(itemSource==ItemSource.FAVOURITES){
                loadFavourites();
            } else if(itemSource==ItemSource.DOWNLOADED_VIDEOS){
                showResults(LocalMediaUtils.getDownloadedVideos(getActivity()),null,false);
            }

        }
    }

    /**
     * Runs the favourites query on the io scheduler and delivers the result on the main thread.
     * The entries are converted to search results and shown as a list without a header. If the
     * activity is already gone, nothing is loaded.
     */
    private void loadFavourites(){
        if(getActivity()!=null)
        DBManager.getInstance(getActivity()).favourites().getAll().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                (List<FavouriteEntry> list)->{
                    ArrayList<SearchService.SearchResult> results=FavouriteEntry.toSearchResults(list);
                    showResults(results,null,false);
                },
                (Throwable e)->{
                    Toast.makeText(getActivity(),getString(R.string.state_error),Toast.LENGTH_SHORT).show();
                }
        );
    }

    /**
     * First targets the browser package set below. If that app is missing, the package is cleared
     * and the same intent is sent again, so any app that handles the URL can open it. The new-task
     * flag is added before either attempt.
     */
    private void openInChrome(String url){
        Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.chrome");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent.setPackage(null);
            startActivity(intent);
        }
    }

    /**
     * The empty constructor leaves every pending field unset. A view created from it stays empty
     * until search, loadPlaylist or showResults is called.
     */
    public InfoItemsFragment(){
    }

    /**
     * The query runs in onViewCreated, once the views and adapter exist.
     */
    public  InfoItemsFragment(String query){
        pendingQuery=query;
    }

    /**
     * The id comes before the name here. loadPlaylist takes them in the opposite order.
     */
    public InfoItemsFragment(String id, String name){
        pendingPlaylistId=id;
        pendingPlaylistName=name;
    }

    public InfoItemsFragment(ItemSource source){
        itemSource=source;
    }

    /**
     * Disposes any earlier request, so a late reply cannot overwrite this playlist. The loader is
     * hidden on both success and error. hasNextPage is passed as false, so a playlist never pages.
     */
    public void loadPlaylist(String name,String id){
        if(disposable!=null && !disposable.isDisposed()){
            disposable.dispose();
        }

        loaderLayout.setVisibility(View.VISIBLE);
        // The playlist is fetched by id only. The name parameter is not used in this method.
        disposable=ApiClient.service.getStreamInfo(id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                (StreamInfo streamInfo)->{
                    showResults(streamInfo.items,null,false);
                    loaderLayout.setVisibility(View.GONE);
                },
                (Throwable e)->{
                    loaderLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
                }
        );
    }

    /**
     * Called from the scroll listener after loadingMore has been set. Whatever happens, the
     * outcome always reaches appendResults, which clears that flag again.
     */
    public void loadMoreResults(){
        Log.d("MainActivity","loadMoreQuery: nextPageUrl="+nextPageUrl);
        // The page number goes up before the request. The first extra page after search is
        // therefore 2, and it is sent together with the last known nextPageUrl.
        pageNumber++;
        disposable=SearchService.search(searchQuery,pageNumber,getString(R.string.lang),nextPageUrl).subscribe(
                (SearchService.Page page)->{
                    // An error page or a thrown error both append an empty list. appendResults
                    // then shows the all-loaded toast and stops further paging.
                    if(page.error!=null){
                        ArrayList<SearchService.SearchResult> results=new ArrayList<>();
                        appendResults(results);
                    }else{
                        // A null nextPageUrl keeps the previous value, so the next request reuses
                        // the last URL the server returned.
                        if(page.nextPageUrl!=null){
                            nextPageUrl=page.nextPageUrl;
                        }
                        appendResults(page.results);
                    }

                },
                (Throwable e)->{
                    ArrayList<SearchService.SearchResult> results=new ArrayList<>();
                    appendResults(results);
                    e.printStackTrace();
                }
        );
    }

    /**
     * A promo row is added only when the user is not premium and a non-blank promo URL is
     * configured. An exception while reading the config is only logged, and no promo row is added.
     */
    private void addPromoItem(ArrayList<ListItem> items){
        if(!AppContext.getInstance().premium) {
            try {
                if(AppContext.getInstance().config.links.promoUrl!=null && AppContext.getInstance().config.links.promoUrl.trim().length()>0) {
                    items.add(new PromoItem());
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the whole list and resets the paging flags. The hasNextPage argument decides
     * whether scrolling can fetch more. Rows are ordered as PlayAll and promo (only when a
     * purchase exists), then the query header, then the results.
     */
    public void showResults(ArrayList<SearchService.SearchResult> results, String query, boolean hasNextPage){
        allResultsLoaded=false;
        loadingMore=false;
        this.hasNextPage=hasNextPage;
        if(results.size()>0){
            ArrayList<ListItem> items=new ArrayList<>();
            // addPromoItem is only reached inside this purchased check, and it then also requires
            // premium to be false.
            if(PurchaseManager.getInstance().isPurchased()){
                items.add(new PlayAllItem());
                addPromoItem(items);
            }
            if(query!=null){
                items.add(new HeaderItem(query));
            }
            items.addAll(results);
            adapter.setItems(items);
            recyclerView.scrollToPosition(0);
            recyclerView.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);
        } else if(query!=null){
            ArrayList<ListItem> items=new ArrayList<>();
            if(PurchaseManager.getInstance().isPurchased()){
                items.add(new PlayAllItem());
                addPromoItem(items);
            }
            items.add(new HeaderItem(query));
            adapter.setItems(items);
            recyclerView.scrollToPosition(0);
            recyclerView.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);
        }else{
            noResultLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends a load-more cycle by clearing the loading indicator first. A non-empty page is added to
     * the end of the list. An empty page marks the results as exhausted.
     */
    public void appendResults(ArrayList<SearchService.SearchResult> results){
        adapter.setLoadingMore(false);
        if(results.size()>0){
            ArrayList<ListItem> items=new ArrayList<>();
            // Each appended page gets its own PlayAll and promo rows when a purchase exists, just
            // as the first page does in showResults.
            if(PurchaseManager.getInstance().isPurchased()){
                items.add(new PlayAllItem());
                addPromoItem(items);
            }
            items.addAll(results);
            adapter.addItems(items);
            allResultsLoaded=false;
        }else{
            Toast.makeText(getActivity(),getString(R.string.all_loaded),Toast.LENGTH_SHORT).show();
            allResultsLoaded=true;
        }
        // Cleared last, so the scroll listener cannot start another page until this page has been
        // added.
        loadingMore=false;
    }

    /**
     * Starts a new search. It cancels the running request and resets paging to page 1 with no next
     * URL. Every outcome calls showResults with hasNextPage true, so scrolling can always try for
     * more.
     */
    public void search(String query){
        if(disposable!=null && !disposable.isDisposed()){
            disposable.dispose();
        }

        loaderLayout.setVisibility(View.VISIBLE);
        searchQuery=query;
        pageNumber=1;
        nextPageUrl=null;
        disposable=SearchService.search(query,pageNumber,getString(R.string.lang),nextPageUrl).subscribe(
                (SearchService.Page page)->{
                    // An error page shows only the header for page.query. A thrown error below
                    // passes a null query, so the no-result layout appears instead.
                    if(page.error!=null){
                        ArrayList<SearchService.SearchResult> results=new ArrayList<>();
                        showResults(results,page.query,true);
                    }else{
                        if(page.nextPageUrl!=null){
                            nextPageUrl=page.nextPageUrl;
                        }
                        showResults(page.results,page.query,true);
                    }
                    loaderLayout.setVisibility(View.GONE);
                },
                (Throwable e)->{
                    ArrayList<SearchService.SearchResult> results=new ArrayList<>();
                    showResults(results,null,true);
                    e.printStackTrace();
                    loaderLayout.setVisibility(View.GONE);
                }
        );
    }

    /**
     * Disposing here stops a late search or playlist reply from touching views that belong to the
     * destroyed layout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(disposable!=null && !disposable.isDisposed()){
            disposable.dispose();
        }
    }

    /**
     * Builds the long-press menu for one result. Which entries appear depends on the row's kind
     * and downloaded flag, as well as on config flags. Each entry id is also its sort order. A
     * result that is neither a file, a not-downloaded audio stream, nor downloaded gets an empty
     * menu.
     */
    @SuppressLint("CheckResult")
    private void showItemMenu(SearchService.SearchResult item,View v){
        PopupMenu menu=new PopupMenu(getActivity(),v);
        // Local files can be renamed, deleted, played as a whole list or appended.
        if(item.kind==MediaKind.FILE){
            addMenuItem(menu,1,getString(R.string.item_rename),(MenuItem mi)->{
                RenameDialog rd=new RenameDialog(getActivity(),(String name)->{
                    // The file is renamed through its local id. The same row object is then
                    // updated in memory, and the adapter redraws it.
                    LocalMediaUtils.rename(getActivity(),name,item.localId);
                    item.rename(name);
                    adapter.refresh();
                });
                rd.setText(item.title);
                rd.show();
                return true;
            });

            addMenuItem(menu,2,getString(R.string.item_delete),(MenuItem mi)->{
                // Nothing is deleted until the confirm button is pressed. The file is removed by
                // local id, and then the row is removed from the adapter.
                ConfirmDialog cd=new ConfirmDialog(getActivity(),()->{
                    LocalMediaUtils.delete(getActivity(),item.localId);
                    adapter.removeItem(item);
                });
                cd.setHeading(getString(R.string.title_delete));
                cd.setBody(getString(R.string.text_delete));
                cd.setPositiveLabel(getString(R.string.btn_yes));
                cd.setNegativeLabel(getString(R.string.btn_no));
                cd.show();
                return true;
            });

            addMenuItem(menu, 4,getString(R.string.play_all),(MenuItem mi)->{
                enqueueItems(false);
                return true;
            });

            addMenuItem(menu, 5,getString(R.string.append_all),(MenuItem mi)->{
                enqueueItems(true);
                return true;
            });

        }else if(item.kind==MediaKind.AUDIO_STREAM && !item.downloaded){

            // If the config cannot be read, any exception here is only logged, and the download
            // entries are left out.
            try {
                if(!AppContext.getInstance().config.features.downloadsDisabled) {

                    addMenuItem(menu, 0, getString(R.string.button_download_mp3), (MenuItem mi) -> {
                        MediaItem mi2 = new MediaItem(MediaKind.AUDIO_STREAM, item.id, item.title);
                        mi2.setDownloaded(item.downloaded);
                        mi2.setDuration(item.duration);
                        mi2.setThumbnailUrl(item.thumbnailUrl);
                        mi2.setUploader(item.uploader);
                        DownloadManager.enqueue(new DownloadItem(mi2), getActivity());
                        return true;
                    });

                    // The MP4 download entry needs the config to be non-null, mode to equal 1 and
                    // mp4Enabled to be true.
                    if(AppContext.getInstance().config!=null && AppContext.getInstance().config.mode == 1 && AppContext.getInstance().config.features.mp4Enabled){
                        addMenuItem(menu, 1, getString(R.string.button_download_mp4), (MenuItem mi) -> {
                            MediaItem mi2 = new MediaItem(MediaKind.VIDEO_STREAM, item.id, item.title);
                            mi2.setDuration(item.duration);
                            mi2.setThumbnailUrl(item.thumbnailUrl);
                            mi2.setUploader(item.uploader);
                            DownloadManager.enqueue(new DownloadItem(mi2), getActivity());
                            return true;
                        });
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }


            // If the host is MainActivity, the video is shown in place. Any other host opens
            // WatchActivity with the item id.
            if(AppContext.getInstance().config!=null && AppContext.getInstance().config.mode == 1 && AppContext.getInstance().config.features.watchEnabled) {
                addMenuItem(menu, 2, getString(R.string.button_watch_video), (MenuItem mi) -> {
                    if (item.kind == MediaKind.AUDIO_STREAM) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).showVideo(item.id);
                        } else {
                            WatchActivity.start(getActivity(), item.id);
                        }
                    }
                    return true;
                });
            }

            // Whether the entry says add or remove depends on a database lookup by id. Its result
            // arrives on the main thread after menu.show() at the end of this method, and the id 3
            // puts the entry in slot 3 among the others.
            try {
                DBManager.getInstance(getActivity()).favourites().findById(item.id)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                (List<FavouriteEntry> list) -> {
                                    try {
                                        // An empty lookup means the item is not a favourite yet,
                                        // so the add entry is offered. Otherwise the remove entry
                                        // is offered.
                                        if (list.size() == 0) {
                                            addMenuItem(menu, 3, getString(R.string.add_to_favourites),
                                                    (MenuItem mi) -> {
                                                        DBManager.getInstance(getContext()).favourites().insert(FavouriteEntry.fromSearchResult(item)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(()->{
                                                            Toast.makeText(getContext(),getString(R.string.added_to_favourites),Toast.LENGTH_SHORT).show();
                                                            // When this fragment is the favourites list, it
                                                            // reloads so the change shows at once.
                                                            if(itemSource==ItemSource.FAVOURITES){
                                                                loadFavourites();
                                                            }
                                                        },
                                                        (Throwable e3)->{
                                                            Toast.makeText(getActivity(),getString(R.string.state_error),Toast.LENGTH_SHORT).show();
                                                        }
                                                        );
                                                        return true;
                                                    });
                                        }else{
                                            addMenuItem(menu, 3, getString(R.string.remove_from_favourites),
                                                    (MenuItem mi) -> {
                                                        DBManager.getInstance(getContext()).favourites().deleteById(item.id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(()->{
                                                            Toast.makeText(getContext(),getString(R.string.removed_from_favourites),Toast.LENGTH_SHORT).show();
                                                            if(itemSource==ItemSource.FAVOURITES){
                                                                loadFavourites();
                                                            }
                                                        },
                                                        (Throwable e3)->{
                                                            Toast.makeText(getActivity(),getString(R.string.state_error),Toast.LENGTH_SHORT).show();
                                                        }
                                                        );
                                                        return true;
                                                    });
                                        }
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                },
                                (Throwable e2) -> {
                                    e2.printStackTrace();
                                    Toast.makeText(getActivity(),getString(R.string.state_error),Toast.LENGTH_SHORT).show();
                                }
                        );
            }catch(Exception e){
                e.printStackTrace();
            }

            addMenuItem(menu, 4,getString(R.string.play_all),(MenuItem mi)->{
                enqueueItems(false);
                return true;
            });

            addMenuItem(menu, 5,getString(R.string.append_all),(MenuItem mi)->{
                enqueueItems(true);
                return true;
            });

            // Shares plain text made of the app name and a store listing address built from this
            // app's package name. The song itself is not shared, and the chooser has no title.
            addMenuItem(menu, 6,getString(R.string.share),(MenuItem mi)->{
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s https://play.google.com/store/apps/details?id=%s", getString(R.string.app_name), getActivity().getPackageName()));
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, null));
                }catch(Exception e){
                    e.printStackTrace();
                }
                return true;
            });
        }else if(item.downloaded){

            // Already downloaded rows only offer the MP3 download entry, which enqueues the same
            // audio download as above.
            addMenuItem(menu, 0, getString(R.string.button_download_mp3), (MenuItem mi) -> {
                MediaItem mi2 = new MediaItem(MediaKind.AUDIO_STREAM, item.id, item.title);
                mi2.setDownloaded(item.downloaded);
                mi2.setDuration(item.duration);
                mi2.setThumbnailUrl(item.thumbnailUrl);
                mi2.setUploader(item.uploader);
                DownloadManager.enqueue(new DownloadItem(mi2), getActivity());
                return true;
            });
        }
        // show runs right away, without waiting for the favourites lookup started above.
        menu.show();
    }

    /**
     * Builds a queue from every search-result row currently in the adapter. Rows of other types
     * are skipped. The queue either replaces playback or is appended, depending on append.
     */
    private void enqueueItems(boolean append){
        ArrayList<ListItem> items=adapter.items;
        int plpos=0;
        int pos=0;
        int ref=0;
        List<MediaItem> queue=new ArrayList<>();
        for(ListItem li:items){
            if(li instanceof SearchService.SearchResult){
                SearchService.SearchResult sr=(SearchService.SearchResult)li;
                MediaItem mi=new MediaItem(MediaKind.AUDIO_STREAM, sr.id, sr.title);

                mi.setDuration(sr.duration);
                mi.setThumbnailUrl(sr.thumbnailUrl);

                if(sr.kind==MediaKind.FILE){
                    mi.getAudioItems().add(new AudioItem(sr.path, AudioFormat.MP3, 250, null));
                    Log.d("XXXTEST", sr.title+" => "+sr.path);
                    mi.setLocalId(""+sr.localId);
                }

                mi.setKind(sr.kind);
                mi.setUploader(sr.uploader);
                mi.setDownloaded(sr.downloaded);

                queue.add(mi);
                // ref is 0 only for the first row, and pos is 0 there too, so plpos always stays 0
                // and playback starts at the first queued track.
                if(ref==0) plpos=pos;
                pos=pos+1;
            }
            ref++;
        }

        // The last argument is 0. The 3-argument play overload is used for play-all and the
        // 4-argument one for append.
        PlayQueue pl=new PlayQueue(queue, plpos, 0);
        if(append){
            QueuePlayer.play(getActivity(), pl,false,false);
        }else{
            QueuePlayer.play(getActivity(), pl,false);
        }

        if(append){
            try{
                Toast.makeText(getActivity(),getActivity().getString(R.string.added_to_queue),Toast.LENGTH_SHORT).show();
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    private void addMenuItem(PopupMenu menu, int id, String title, MenuItem.OnMenuItemClickListener listener){
        // The id is used as both the item id and its order, so entries sort by id no matter when
        // they are added, including the favourites entry added later.
        MenuItem item=menu.getMenu().add(47,id,id,title);
        item.setOnMenuItemClickListener(listener);
    }

    /**
     * Picks which local list onViewCreated loads: downloaded audio, downloaded videos, all local
     * media, or the favourites table.
     */
    public enum ItemSource{
        DOWNLOADED,
        DOWNLOADED_VIDEOS,
        ALL,
        FAVOURITES
    }
}
