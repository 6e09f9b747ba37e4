/*
 * Each URL gets its own image view, added to the layout before Picasso starts loading into it, so
 * the views keep the list's order even when downloads finish in another order.
 */
package co.torveza.nineloop;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows the pictures whose URLs come in the "imagesList" extra, one under the other.
 */
public class ImageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        LinearLayout llImages = (LinearLayout) findViewById(R.id.llImages);
        // The starting intent must carry this extra, because getStringArrayListExtra returns null
        // when it is absent.
        ArrayList<String> imagesList = getIntent().getStringArrayListExtra("imagesList");
        for (String url : imagesList) {
            ImageView imageView = new ImageView(this);
            // Adjusting bounds lets the wrap-content height follow the picture's aspect ratio at
            // full width.
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            llImages.addView(imageView);
            // Picasso loads off the main thread and fills the view later. On failure the view
            // shows the blank store drawable.
            Picasso.with(this).load(url).error(R.drawable.blank_store_img).into(imageView);
        }
    }
}
