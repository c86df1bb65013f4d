/*
 * START COMMAND (not a test): launches MainActivity under Robolectric with the stand-in companion
 * service and band registered, presses "连接手环" as a user would, and writes a picture of each
 * tab to target/screens/. Run it with the command in README.md; the test run leaves it out.
 */
package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.daltelor.phone.MainActivity;
import com.daltelor.phone.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        BandStandIn.install(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_scan).performClick();
        TextView activation = activity.findViewById(R.id.tv_activation_status);
        long end = System.currentTimeMillis() + 10_000;
        while (!activation.getText().toString().matches("激活状态：(已激活|未激活|查询失败.*)")) {
            assertTrue("band did not connect", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        int[] tabs = {R.id.tab_device, R.id.tab_sync, R.id.tab_methods, R.id.tab_analysis};
        String[] names = {"device", "sync", "methods", "analysis"};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File(dir, "tab_" + names[i] + ".png");
            try (FileOutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screen: " + out.getAbsolutePath());
        }
    }
}
