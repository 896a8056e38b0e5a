package apphost;

import aab.descargarmusica.R;
import apiserver.ApiServer;
import app.milevex.EntryActivity;
import app.milevex.player.MainActivity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way a device would: the replacement API server (unless -Dserver=off), then
 * EntryActivity, until MainActivity is up. Prints what the main screen shows and writes
 * target/screenshot.png. Run: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ApiServer server = "off".equals(System.getProperty("server")) ? null : ApiServer.start(8089);
        try {
            MainActivity main = AppHost.launch(EntryActivity.class, null, MainActivity.class);
            RecyclerView list = main.findViewById(R.id.recycler_view);
            // Work that background tasks post to the main thread runs here only while waitUntil
            // idles the looper, unlike a device, whose looper runs on its own; the wait's result
            // is ignored, so after 10 seconds this prints whatever rows exist, possibly none.
            AppHost.waitUntil(() -> list != null && list.getChildCount() > 0, 10_000);
            System.out.println("Title: " + main.getTitle());
            System.out.println("Drawer menu: " + AppHost.rows(main.findViewById(R.id.menu_list)));
            System.out.println("List rows:");
            if (list != null) {
                for (String row : AppHost.rows(list)) {
                    System.out.println("  " + row);
                }
            }
            View window = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
