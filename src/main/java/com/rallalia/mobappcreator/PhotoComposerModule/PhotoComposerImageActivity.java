/*
 * Decodes the image file named by the "image" extra and shows it full-screen in a plain ImageView.
 * The bitmap is also kept in the static PhotoComposerActivity.App.bitmap, where other code can
 * reach it.
 */
package com.rallalia.mobappcreator.PhotoComposerModule;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/** Shows the photo at the "image" path, kept in PhotoComposerActivity.App.bitmap. */
public class PhotoComposerImageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces whatever bitmap the shared static field held before.
        PhotoComposerActivity.App.bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("image"));
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(PhotoComposerActivity.App.bitmap);
        setContentView(imageView);
    }
}
