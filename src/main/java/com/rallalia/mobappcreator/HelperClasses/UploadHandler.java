package com.rallalia.mobappcreator.HelperClasses;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.mobappcreator.app_144990_147622.R;

import java.io.File;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

/**
 * Answers a page's legacy single-file chooser: opens the camera, camcorder, recorder or a file
 * picker by the accept type and capture, and hands the picked Uri (or the photo taken) back.
 */
public class UploadHandler {
   /** What a screen hands the handler: the activity that starts the chooser and gets its result. */
   public interface Controller {
       /**
        * Request code for every activity this handler starts; the activity must pass results with
        * this code to onResult.
        */
       int FILE_SELECTED = 4;

       Activity getActivity();
   }

   private Controller mController;
   /**
    * Where the camera is told to save; set each time a camera intent is built.
    */
   private String mCameraFilePath;
   /**
    * True once an answer has been handed to the page's callback.
    */
   private boolean mHandled;
   /**
    * Set when the first intent found no app and the default chooser was started in its place.
    */
   private boolean mCaughtActivityNotFoundException;
   /**
    * The page's callback; non-null means a request has already been taken.
    */
   private ValueCallback<Uri> mUploadMessage;

   public UploadHandler(Controller controller) {
       mController = controller;
   }

   String getFilePath() {
       return mCameraFilePath;
   }

   boolean handled() {
       return mHandled;
   }

   public void onResult(int resultCode, Intent intent) {

       if (resultCode == RESULT_CANCELED && mCaughtActivityNotFoundException) {
           // Couldn't resolve an activity, we are going to try again so skip
           // this result.
           mCaughtActivityNotFoundException = false;
           return;
       }

       // A cancel or failed result hands the page null.
       Uri data = (intent == null || resultCode != RESULT_OK)
               ? null : intent.getData();

       // As we ask the camera to save the result of the user taking
       // a picture, the camera application does not return anything other
       // than RESULT_OK. So we need to check whether the file we expected
       // was written to disk in the in the case that we
       // did not get an intent returned but did get a RESULT_OK. If it was,
       // we assume that this result has came back from the camera.

       if (data == null && intent == null && resultCode == RESULT_OK) {
           // The photo counts only if the file the camera was told to write is actually on disk.
           File cameraFile = new File(mCameraFilePath);
           if (cameraFile.exists()) {
               data = Uri.fromFile(cameraFile);
               // Broadcast to the media scanner that we have a new photo
               // so it will be added into the gallery for the user.
               mController.getActivity().sendBroadcast(
                       new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
           }
       }

       mUploadMessage.onReceiveValue(data);
       mHandled = true;
       mCaughtActivityNotFoundException = false;
   }

   public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
       // save the handler for the answer
       if (mUploadMessage != null)
          return;

       mUploadMessage = uploadMsg;

       // Parse the accept type to see if we should force the use of the
       // camera.
       String []params = acceptType.split(";");
       // split returns the whole string when there is no ";", so params[0] always exists.
       String mimeType = params[0];

       String mediaSource = "filesystem";
       // capture must not be null; a non-empty value replaces the "filesystem" default.
       if (capture.length() > 0) {
           mediaSource = capture;
       }

       if (capture.equals("filesystem")) {
           for (String p : params) {
               // "capture=camera" splits into two parts; a value containing "=" gives three and is
               // skipped.
               String[] keyValue = p.split("=");
               if (keyValue.length == 2) {
                   // Process key=value parameters
                   if ("capture".equals(keyValue[0])) {
                       mediaSource = keyValue[1];
                   }
               }
           }
       }

       // Clean up the camera file name
       mCameraFilePath = null;

       // According to the spec, media capture shall only be used if the
       // resulting input will be a file. Not sure what that means in
       // with regards to the Android file chooser but we are going to do
       // our best here and make sure that we follow the spec as far as
       // we can.
       if (mimeType.equals("image/*")) {
           // Specified 'image/*' as type, can either support camera
           // or filesystem
           if (mediaSource.equals("camera")) {
               startActivity(createCameraIntent());
           } else {
               // The camera is offered beside a picker for the type; building it also sets
               // mCameraFilePath.
               Intent chooser = createChooserIntent(createCameraIntent());
               chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
               startActivity(chooser);
           }
       } else if (mimeType.equals("video/*")) {
           // Specified 'video/*' as type, can either support camcorder
           // or filesystem
           if (mediaSource.equals("camcorder")) {
               startActivity(createCamcorderIntent());
           } else {
               Intent chooser = createChooserIntent(createCamcorderIntent());
               chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"));
               startActivity(chooser);
           }
       } else if (mimeType.equals("audio/*")) {
           // Specified 'audio/*' as type, can either support microphone
           // or filesystem
           if (mediaSource.equals("microphone")) {
               startActivity(createSoundRecorderIntent());
           } else {
               Intent chooser = createChooserIntent(createSoundRecorderIntent());
               chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
               startActivity(chooser);
           }
       } else {
           // Any other type, including an exact one such as "image/png", gets the generic picker.
           startActivity(createDefaultOpenableIntent());
       }
   }

   private void startActivity(Intent intent) {
       try {
           mController.getActivity().startActivityForResult(intent, Controller.FILE_SELECTED);
       } catch (ActivityNotFoundException e) {
           // No installed app was able to handle the intent that
           // we sent, so fallback to the default file chooser.
           try {
               // Set before the retry starts, so onResult can tell the cancel of the failed
               // attempt from a real answer.
               mCaughtActivityNotFoundException = true;
               mController.getActivity().startActivityForResult(createDefaultOpenableIntent(), Controller.FILE_SELECTED);
           } catch (ActivityNotFoundException e2) {
               // Nothing can return us a file, so file upload is disabled.
               Toast.makeText(mController.getActivity(), "File upload disabled", Toast.LENGTH_LONG).show();
           }
       }
   }

   private Intent createDefaultOpenableIntent() {
       // Create and return a chooser with the default OPENABLE
       // actions including the camera, camcorder and sound
       // recorder where available.
       Intent i = new Intent(Intent.ACTION_GET_CONTENT);
       i.addCategory(Intent.CATEGORY_OPENABLE);
       i.setType("*/*");
       // Building this calls createCameraIntent, which sets mCameraFilePath, so a later RESULT_OK
       // without an intent looks for that photo.
       Intent chooser = createChooserIntent(createCameraIntent(), createCamcorderIntent(), createSoundRecorderIntent());
       chooser.putExtra(Intent.EXTRA_INTENT, i);
       return chooser;
   }

   private Intent createChooserIntent(Intent... intents) {
       Intent chooser = new Intent(Intent.ACTION_CHOOSER);
       // These are listed as extra choices beside the apps that answer EXTRA_INTENT, which callers
       // put in afterwards.
       chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
       chooser.putExtra(Intent.EXTRA_TITLE, mController.getActivity().getResources().getString(R.string.select_file));
       return chooser;
   }

   private Intent createOpenableIntent(String type) {
       Intent i = new Intent(Intent.ACTION_GET_CONTENT);
       i.addCategory(Intent.CATEGORY_OPENABLE);
       i.setType(type);
       return i;
   }

   private Intent createCameraIntent() {
       Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

       File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

       File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
       // mkdirs does nothing when the directory already exists.
       cameraDataDir.mkdirs();

       // Named by the current time in milliseconds; two calls within the same millisecond share a
       // name.
       mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";

       Activity activity = mController.getActivity();
       // The camera app gets a content Uri from the FileProvider with authority package name +
       // ".fileprovider"; that provider must cover DCIM/browser-photos, or getUriForFile throws.
       cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(mCameraFilePath)));

       return cameraIntent;
   }

   private Intent createCamcorderIntent() {
       return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
   }

   private Intent createSoundRecorderIntent() {
       return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
   }
}
