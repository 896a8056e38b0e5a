package apphost;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;

/**
 * Stand-in for the Android system's part in starting the app (Robolectric hosts it): it starts an
 * activity, hands each activity an activity starts on to a new instance, and lets the main looper
 * run while background work finishes. It does no part of the app's own work.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Runs the main looper until the condition holds or the timeout passes. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            Shadows.shadowOf(getMainLooper()).idle();
        }
        return true;
    }

    /** Starts the given activity and follows the activities it starts until one of the wanted class is up. */
    public static <T extends Activity> T launch(Class<? extends Activity> start, Intent intent, Class<T> wanted) {
        Activity current = Robolectric.buildActivity(start, intent).setup().get();
        while (!wanted.isInstance(current)) {
            Activity from = current;
            Intent[] next = new Intent[1];
            if (!waitUntil(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null, 20_000)) {
                throw new AssertionError("no activity started from " + from.getClass().getSimpleName());
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
                current = Robolectric.buildActivity(type, next[0]).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return wanted.cast(current);
    }

    /** The texts of each row a RecyclerView shows, one string per row. */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
