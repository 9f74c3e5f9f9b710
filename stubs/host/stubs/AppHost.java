// The host the app runs in here, in place of an Android device: Robolectric. The README's start
// command runs start(): it serves the folder named by -Dapp.folder (stubs/example by default)
// with AppServer, launches MainActivity, builds each activity the app starts in turn, as Android
// would, until a section's screen is up, then prints that screen and saves a PNG of it.
package stubs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /** The device's media store. */
    public static MediaProvider media;

    @Test
    public void start() throws Exception {
        // The device's audio: every song plays for three minutes, ready half a second after asked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 500));
        AppServer server = new AppServer(Paths.get(System.getProperty("app.folder", "stubs/example")));
        server.useAsProxy();
        try {
            Activity screen = follow(launch());
            System.out.println(describe(screen));
            File png = new File(System.getProperty("app.png", "target/screen.png"));
            savePng(screen, png);
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Starts the app as the launcher does; background tasks run as they are handed over. */
    public static Activity launch() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // On a device the public folders (DCIM, Pictures) are inside the external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // Each launch is a new device with folders of its own: FileProvider forgets the last one's.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // A device refuses file:// Uris handed to other apps by an app targeting Android 7 or later.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        // On a device, creating a WebView makes CookieSyncManager.getInstance() available.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs what the main thread has queued, giving other threads' answers a moment to arrive. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds each of the app's activities that the app starts, until none is started. */
    public static Activity follow(Activity activity) throws ClassNotFoundException {
        while (true) {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null)
                return activity;
            ComponentName component = next.getComponent() != null ? next.getComponent()
                    : next.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
            if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
                return activity;
            activity = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /** The screen as a person sees it: activity, action bar title, the visible views' text. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("Screen: " + activity.getClass().getName());
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null)
                text.append("\nAction bar: ").append(bar.isShowing() ? bar.getTitle() : "(hidden)");
        }
        describe(activity.getWindow().getDecorView().findViewById(android.R.id.content), text);
        if (ShadowToast.getTextOfLatestToast() != null)
            text.append("\nToast: ").append(ShadowToast.getTextOfLatestToast());
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        if (!view.isShown())
            return;
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            text.append("\nWebView: ").append(url != null ? url : "inline HTML, "
                    + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.length() + " characters");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\nText: ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), text);
        }
    }

    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
