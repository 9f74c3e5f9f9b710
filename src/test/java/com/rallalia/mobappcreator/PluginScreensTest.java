package com.rallalia.mobappcreator;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rallalia.mobappcreator.PluginModule.FBAuthenticationActivity;
import com.rallalia.mobappcreator.PluginModule.OAuthenticationActivity;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;
import com.rallalia.mobappcreator.QrScanner.QrScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginScreensTest extends RunningPlugin {
    /** Builds the screen the plugin started for a result, and hands its result back. */
    private static Activity runForResult(PluginVCActivity plugin, Class<? extends Activity> screen, java.util.function.Consumer<Activity> user) {
        // The request is consumed both as a for-result start and from the plain start queue, so
        // later checks that nothing started are not misled by it.
        ShadowActivity.IntentForResult request = shadowOf(plugin).getNextStartedActivityForResult();
        nextStarted();
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        // The started screen is built from the exact intent the plugin sent, so it reads the same
        // extras.
        Activity started = Robolectric.buildActivity(screen, request.intent).setup().get();
        user.accept(started);
        // Every path here must finish the started screen. Its result code and data are then handed
        // back to the plugin, which turns them into a page callback.
        assertTrue(started.isFinishing());
        shadowOf(plugin).receiveResult(request.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        return started;
    }

    /**
     * Simulates the sign-in page being redirected. The WebView is the first child of the content
     * view, and its client's shouldOverrideUrlLoading sees the URL as if the page had navigated
     * there.
     */
    private static void redirect(Activity signIn, String url) {
        WebView wv = (WebView) ((android.view.ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
    }

    @Test
    public void facebookSignInReturnsTheTokenOrTheError() throws Exception {
        PluginVCActivity plugin = openPlugin();
        // The dialog URL asks for response_type=token and carries the percent-encoded
        // redirect_uri, so the token comes back in the fragment.
        send(plugin, "mobileapp://authenticateFB?client_id=42&redirect_uri=https://app.example/done&scope=email");
        runForResult(plugin, FBAuthenticationActivity.class, signIn -> {
            WebView wv = (WebView) ((android.view.ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("https://www.facebook.com/dialog/oauth?response_type=token&client_id=42&redirect_uri=https%3A%2F%2Fapp.example%2Fdone&scope=email",
                    shadowOf(wv).getLastLoadedUrl());
            // The token is taken from the fragment after # and passed, quoted, to the success
            // callback.
            redirect(signIn, "https://app.example/done#access_token=T0K&expires_in=60");
        });
        assertEquals("javascript:mbDidSuccessAuthenticationFB('T0K')", lastScript(plugin));
        tap(plugin, "mobileapp://authenticateFB?client_id=42&redirect_uri=https://app.example/done&scope=email");
        // On an error redirect, error_description (not the error code) is passed to the fail
        // callback.
        runForResult(plugin, FBAuthenticationActivity.class, signIn -> redirect(signIn, "https://app.example/done?error=access_denied&error_description=Denied"));
        assertEquals("javascript:mbDidFailAuthenticationFB('Denied')", lastScript(plugin));
    }

    @Test
    public void oauthPostsItsBodyAndReturnsTheNamedTokenOrTheError() throws Exception {
        PluginVCActivity plugin = openPlugin();
        // post_body arrives URL-encoded, and token_name selects which query parameter of the
        // redirect is returned, here code.
        send(plugin, "mobileapp://oauth?method=POST&url=https://id.example/auth&post_body=a%3D1&redirect_uri=https://app.example/cb&token_name=code");
        runForResult(plugin, OAuthenticationActivity.class, signIn -> redirect(signIn, "https://app.example/cb?code=C0DE"));
        assertEquals("javascript:mbDidSuccessOAuth('C0DE')", lastScript(plugin));
        send(plugin, "mobileapp://oauth?method=GET&url=https://id.example/auth&redirect_uri=https://app.example/cb&token_name=code");
        // When no token is present and an error parameter is, the error value itself reaches
        // mbDidFailOAuth.
        runForResult(plugin, OAuthenticationActivity.class, signIn -> redirect(signIn, "https://app.example/cb?error=server_error"));
        assertEquals("javascript:mbDidFailOAuth('server_error')", lastScript(plugin));
    }

    @Test
    public void theQrScannerDecodesACameraFrameOrSaysThereIsNoCamera() throws Exception {
        PluginVCActivity plugin = openPlugin();
        tap(plugin, "mobileapp://getqr");
        // With no camera registered, the scanner finishes at once and the plugin reports that the
        // camera is not available.
        runForResult(plugin, QrScannerActivity.class, scanner -> {});
        assertEquals("javascript:mbDidFailGetQR('Camera not available')", lastScript(plugin));
        // Registering camera 0 lets the scanner open a camera on the second run.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        send(plugin, "mobileapp://getqr");
        runForResult(plugin, QrScannerActivity.class, scanner -> {
            // The scanner's camera field is read by reflection so the test can set a 200x200
            // preview and push frames into it.
            Camera camera = ReflectionHelpers.getField(scanner, "camera");
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(200, 200);
            camera.setParameters(parameters);
            // A frame of 200*300 bytes is the size of a 200x200 NV21 preview: 40000 luma bytes
            // plus 20000 chroma bytes. A blank frame decodes nothing and must leave the scanner
            // open.
            shadowOf(camera).invokePreviewCallback(new byte[200 * 300]);
            assertTrue(!scanner.isFinishing());
            try {
                BitMatrix code = new QRCodeWriter().encode("https://qr.example/1", BarcodeFormat.QR_CODE, 200, 200);
                byte[] frame = new byte[200 * 300];
                // Only the luma plane is filled, with i%200 as the column and i/200 as the row. A
                // dark module becomes 0 and a light one becomes 255.
                for (int i = 0; i < 200 * 200; i++)
                    frame[i] = (byte) (code.get(i % 200, i / 200) ? 0 : 255);
                shadowOf(camera).invokePreviewCallback(frame);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The decoded text comes back Base64-encoded without line breaks, followed by the barcode
        // format name.
        String encoded = Base64.encodeToString("https://qr.example/1".getBytes(), Base64.NO_WRAP);
        assertEquals("javascript:mbDidSuccessGetQR('" + encoded + "','QR_CODE')", lastScript(plugin));
    }

    /**
     * Confirms the rationale dialog, idles the looper so the permission request is made, and
     * consumes the permission screen from the start queue.
     */
    private static void answerPermission(PluginVCActivity plugin, String permission, int result) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(plugin).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        nextStarted();
        // Granting on the application before the answer is dispatched keeps later permission
        // checks consistent with that answer.
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The system's answer, as the permission screen sends it back.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Calling Activity's dispatchRequestPermissionsResult with this intent routes the answer
        // through the framework's own path into the plugin's handler.
        ReflectionHelpers.callInstanceMethod(Activity.class, plugin, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    /**
     * Writes a JPEG of the given size; only its dimensions matter to the scaling checks.
     */
    private static void writePhoto(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Checks that the last script has the shape mbDidSuccessGetMedia('<base64>',''). It decodes
     * the Base64 found after the opening (' and before the five closing characters ','') back into
     * a bitmap.
     */
    private static Bitmap returnedPhoto(PluginVCActivity plugin) {
        String script = lastScript(plugin);
        assertTrue(script, script.startsWith("javascript:mbDidSuccessGetMedia('") && script.endsWith("','')"));
        byte[] jpeg = Base64.decode(script.substring(script.indexOf("('") + 2, script.length() - 5), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void getMediaAsksForStorageThenCameraAndReturnsTheScaledPhoto() throws Exception {
        // Both permissions are set to show a rationale, so each request goes through a dialog.
        for (String permission : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        PluginVCActivity plugin = openPlugin();
        send(plugin, "mobileapp://getmedia?type=photo&source=camera");
        // Storage is asked for first; once it is granted, the camera permission is asked for next.
        answerPermission(plugin, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        answerPermission(plugin, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        assertEquals("Camera Access Denied", ShadowToast.getTextOfLatestToast());
        // The handler is also called directly. Code 2 with storage denied shows the storage toast
        // and starts nothing, while code 3 with the camera granted starts the capture.
        plugin.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage Access Denied", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        plugin.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult capture = shadowOf(plugin).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture target path is kept on the plugin's camera handler. The test writes a
        // 1600x1200 photo there, as the camera would.
        Object cameraHandler = ReflectionHelpers.getField(plugin, "mCameraHandler");
        writePhoto(new File((String) ReflectionHelpers.getField(cameraHandler, "mCameraFilePath")), 1600, 1200);
        shadowOf(plugin).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Bitmap photo = returnedPhoto(plugin);
        // The 1600x1200 photo comes back at 640x480, keeping its 4:3 ratio.
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
    }

    @Test
    public void aLibraryPhotoIsScaledToTheSetResolutionAndVideoUsesTheCamcorder() throws Exception {
        PluginVCActivity plugin = openPlugin();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Sets the size used for later photos to 300.
        tap(plugin, "mobileapp://setcameraresolution?resolution=300");
        send(plugin, "mobileapp://getmedia?type=photo&source=library");
        ShadowActivity.IntentForResult chooser = shadowOf(plugin).getNextStartedActivityForResult();
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "tall.jpg");
        picked.getParentFile().mkdirs();
        writePhoto(picked, 400, 1000);
        shadowOf(plugin).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(AppHost.media.scan(picked.getPath())));
        Bitmap photo = returnedPhoto(plugin);
        // The 400x1000 photo is scaled so its longer side is 300: the width becomes 400*300/1000 =
        // 120.
        assertEquals(120, photo.getWidth());
        assertEquals(300, photo.getHeight());
        // type=video with source=video starts the camcorder.
        tap(plugin, "mobileapp://getmedia?type=video&source=video");
        ShadowActivity.IntentForResult camcorder = shadowOf(plugin).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camcorder.intent.getAction());
        String photoSent = lastScript(plugin);
        File clip = new File(picked.getParentFile(), "clip.mp4");
        // The clip holds only the opening bytes of an MP4 header. After the video result, the last
        // script must still be the photo's.
        java.nio.file.Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        shadowOf(plugin).receiveResult(camcorder.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        assertEquals(photoSent, lastScript(plugin));
    }

    @Test
    public void thePagesFileChoosersHandBackAPhotoAPickOrNull() throws Exception {
        // A camera app that resolves ACTION_IMAGE_CAPTURE makes the chooser offer a capture intent
        // among its initial intents.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        PluginVCActivity plugin = openPlugin();
        WebChromeClient chrome = shadowOf(webView(plugin)).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // Three rounds are run. In the first, RESULT_OK has no data, so the page gets the captured
        // file's Uri. The second gets the picked content Uri, and the cancel in the third gives
        // null.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            chrome.onShowFileChooser(webView(plugin), answers::add, null);
            ShadowActivity.IntentForResult chooser = shadowOf(plugin).getNextStartedActivityForResult();
            Intent photo = ((Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).clone())[0];
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
            shadowOf(plugin).receiveResult(chooser.intent, result, answers.isEmpty() ? null : new Intent().setData(Uri.parse("content://media/9")));
        }
        // The captured file comes back as a file: Uri named JPEG_ followed by the rest of the name
        // and .jpg.
        assertTrue(answers.get(0)[0].toString().matches("file:.*/JPEG_.*\\.jpg"));
        assertEquals(Uri.parse("content://media/9"), answers.get(1)[0]);
        assertNull(answers.get(2));
        List<Uri> legacy = new ArrayList<>();
        // openFileChooser is the single-Uri chooser entry point; reached by reflection, its
        // callback receives the picked Uri directly.
        java.lang.reflect.Method openFileChooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        openFileChooser.setAccessible(true);
        openFileChooser.invoke(chrome, (ValueCallback<Uri>) legacy::add);
        ShadowActivity.IntentForResult chooser = shadowOf(plugin).getNextStartedActivityForResult();
        shadowOf(plugin).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/5")));
        assertEquals(Uri.parse("content://files/5"), legacy.get(0));
    }
}
