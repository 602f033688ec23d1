package tw.garrivan.fdwari;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The start command's launcher (README), kept out of the test run by its name: Robolectric is the
 * host. With the five permissions granted and a back camera (AppTestBase), it launches MainActivity
 * with the launcher's MAIN intent on a landscape phone and saves the screen as target/screen.png.
 */
@Config(qualifiers = "w731dp-h411dp-land")
public class StartApp extends AppTestBase {
    @Test
    public void start() throws IOException {
        View screen = launch().getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the decor view is not laid out and its
        // width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Resolved against the working directory; without a target folder this throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
