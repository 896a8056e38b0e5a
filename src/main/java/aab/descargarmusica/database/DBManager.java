/*
 * Keeps one SQLiteOpenHelper per application context over app.db, which holds a single favourites
 * table keyed by stream id. FavouriteDao wraps reads as RxJava Singles and writes as Completables.
 * Nothing touches the database until a caller subscribes, and the work runs on whatever thread
 * that subscription uses. Reads return rows ordered by rowid.
 */
package aab.descargarmusica.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;

/** The app's database; it holds the favourites. */
public class DBManager extends SQLiteOpenHelper {
    private static final String NAME = "app.db";
    private static final int VERSION = 1;
    private static DBManager instance;

    private final Context context;
    private final FavouriteDao favourites = new FavouriteDao();

    private DBManager(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    public static synchronized DBManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The helper is tied to the application context. If a different one is passed, the old
        // helper is closed and replaced, and any reference kept to it then points at a closed
        // helper.
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.close();
            }
            instance = new DBManager(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when app.db does not exist yet; id is the primary key, so each stream appears
        // at most once.
        db.execSQL("CREATE TABLE favourites (id TEXT PRIMARY KEY, title TEXT, uploader TEXT, thumbnail_url TEXT, duration INTEGER)");
    }

    /**
     * VERSION is 1 and no upgrade steps are defined, so raising VERSION alone leaves the existing
     * table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public FavouriteDao favourites() {
        return favourites;
    }

    /** The favourites table; every call runs when subscribed. */
    public class FavouriteDao {

        /** All favourites in the order they were added. */
        public Single<List<FavouriteEntry>> getAll() {
            return Single.fromCallable(() -> query(null, null));
        }

        /** The favourite with this id, or an empty list. */
        public Single<List<FavouriteEntry>> findById(String id) {
            return Single.fromCallable(() -> query("id = ?", new String[]{id}));
        }

        public Completable insert(FavouriteEntry entry) {
            return Completable.fromAction(() -> {
                ContentValues values = new ContentValues();
                values.put("id", entry.id);
                values.put("title", entry.title);
                values.put("uploader", entry.uploader);
                values.put("thumbnail_url", entry.thumbnailUrl);
                values.put("duration", entry.duration);
                // CONFLICT_REPLACE makes this an upsert: an entry whose id already exists replaces
                // the old row. SQLite does that by deleting and inserting, so the row gets a new
                // rowid and a re-added favourite usually sorts last in getAll.
                getWritableDatabase().insertWithOnConflict("favourites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            });
        }

        public Completable deleteById(String id) {
            return Completable.fromAction(() -> getWritableDatabase().delete("favourites", "id = ?", new String[]{id}));
        }

        private List<FavouriteEntry> query(String selection, String[] selectionArgs) {
            List<FavouriteEntry> entries = new ArrayList<>();
            // The column order here fixes the indexes 0 to 4 read below, so changing one means
            // changing both.
            Cursor cursor = getReadableDatabase().query("favourites", new String[]{"id", "title", "uploader", "thumbnail_url", "duration"},
                    selection, selectionArgs, null, null, "rowid");
            try {
                while (cursor.moveToNext()) {
                    FavouriteEntry entry = new FavouriteEntry();
                    entry.id = cursor.getString(0);
                    entry.title = cursor.getString(1);
                    entry.uploader = cursor.getString(2);
                    entry.thumbnailUrl = cursor.getString(3);
                    entry.duration = cursor.getInt(4);
                    entries.add(entry);
                }
            } finally {
                // Closed in finally, so a failure while reading rows does not leave the cursor
                // open.
                cursor.close();
            }
            return entries;
        }
    }
}
