package galnorio.picsmaster;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import jp.co.lanrano.android.app.quick.BitmapLoader;

/**
 * Result screen that EditAct opens after a save: it shows the saved picture named by
 * Glob.mainimagestring, scaled to the screen.
 */
public class ASave extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asave);
        DisplayMetrics screen = getResources().getDisplayMetrics();
        ((ImageView) findViewById(R.id.asave_image)).setImageBitmap(BitmapLoader.loadBitmap(this,
                Uri.parse(Glob.mainimagestring), Math.max(screen.widthPixels, screen.heightPixels)));
    }
}
