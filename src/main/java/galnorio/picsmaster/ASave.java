package galnorio.picsmaster;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/**
 * Result screen that EditAct opens after a save: it shows the saved picture named by
 * Glob.mainimagestring.
 */
public class ASave extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asave);
        if (Glob.mainimagestring != null) {
            ((ImageView) findViewById(R.id.asave_image)).setImageURI(Uri.parse(Glob.mainimagestring));
        }
    }
}
