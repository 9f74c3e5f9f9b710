package com.rallalia.mobappcreator.YouTube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/** Plays a ytv://VIDEO_ID link by handing the video's YouTube address to the system. */
public class OpenYouTubePlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoId = getIntent().getData().getHost();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
        // Finishes so that this screen never stays behind the player.
        finish();
    }
}
