/*
 * The start: the host's part, which Android does on a device. Under Robolectric it registers the
 * media-store stand-in, copies the files of -Dmedia=DIR (when given) into the emulated external
 * storage, starts MainActivity as Android does, prints the tab names and the grid's items and
 * writes a PNG of the screen (-Dscreen=FILE, target/screen.png by default). With -Dserve=SECONDS
 * it also starts the upload service (MyServiceFree) as Android would and keeps it serving that
 * long, printing its address. Run it as the README says: mvn test -Dtest=host.Start ...
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.uploader.MyServiceFree;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** What a device gives the app besides its own code: a media store and the mime types it knows. */
    public static void prepareHost() {
        MediaStoreProvider.register();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("m3u", "audio/x-mpegurl");
    }

    /** Lets the main thread run what other threads posted to it, for about ms milliseconds. */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void start() throws Exception {
        prepareHost();
        String media = System.getProperty("media");
        if (media != null && !media.isEmpty()) {
            Path from = Paths.get(media);
            // the storage that the app sees: the parent of its public DCIM folder
            Path to = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path target = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p))
                        Files.createDirectories(target);
                    else
                        Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        idle(3000);

        ListView tabs = (ListView) activity.findViewById(android.R.id.list);
        StringBuilder names = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getAdapter().getCount(); i++) {
            View row = tabs.getAdapter().getView(i, null, tabs);
            names.append("  ").append(((TextView) row.findViewById(R.id.row_title)).getText());
        }
        System.out.println(names);
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        System.out.println("Grid of " + activity.getTitle() + ": " + grid.getAdapter().getCount() + " items");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            GridData gd = (GridData) grid.getAdapter().getItem(i);
            android.util.Pair<String, String> info = gd.getAdditionalInfo(0);
            System.out.println("  " + gd.name + (info != null ? "  (" + info.second + ")" : "") + "  " + gd.url);
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File screen = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(screen)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen);

        String serve = System.getProperty("serve");
        if (serve != null && !serve.isEmpty()) {
            ServiceController<MyServiceFree> service = Robolectric.buildService(MyServiceFree.class).create().startCommand(0, 1);
            long end = System.currentTimeMillis() + 10000;
            while (!service.get().isAlive() && System.currentTimeMillis() < end)
                Thread.sleep(50);
            java.lang.reflect.Field server = veg.network.mediaplayer.uploader.MyService.class.getDeclaredField("server");
            server.setAccessible(true);
            int port = ((veg.network.mediaplayer.uploader.MyHTTPServer) server.get(service.get())).getPort();
            System.out.println("Upload service: http://127.0.0.1:" + port + "/ (network address " + service.get().getUri() + ") for " + serve + " s");
            idle(Long.parseLong(serve) * 1000);
            service.destroy();
        }
        controller.pause().stop().destroy();
    }
}
