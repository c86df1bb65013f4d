/*
 * Drives CropImageActivity under Robolectric with an image served from a fake content URI. open
 * builds the launch intent with a 212 by 520 design size and the URI as a string extra. serveImage
 * encodes a solid-colour PNG and registers it with the shadow content resolver. The tests cover
 * the exit on a missing URI, the OK path writing a PNG, cancel, and the preset background shown
 * and then cleared.
 */
package com.daltelor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    private static CropImageActivity open(Uri uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .putExtra("design_width", 212).putExtra("design_height", 520);
        if (uri != null) intent.putExtra("uri", uri.toString());
        // setup takes the activity through create, start and resume, so it has read the intent
        // extras before the test inspects it.
        return Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
    }

    static Uri serveImage(int w, int h, int color) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Each size gets its own content URI, and the supplier builds a new stream on every open,
        // so the bytes can be read more than once.
        Uri uri = Uri.parse("content://test.images/" + w + "x" + h + ".png");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    @Test
    public void missingUriToastsAndFinishes() {
        CropImageActivity a = open(null);
        assertEquals("缺少图片", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void okReturnsAPngAtTheDesignSize() throws Exception {
        CropImageActivity a = open(serveImage(600, 800, 0xFF2266AA));
        // The click is repeated inside Wait.until until the activity is finishing, so a click that
        // comes before the activity can act on it is simply retried.
        Wait.until(() -> {
            a.findViewById(R.id.btn_crop_ok).performClick();
            return a.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String path = shadowOf(a).getResultIntent().getStringExtra("crop_path");
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        // A 600 by 800 source comes out at exactly 212 by 520, the design size given in the
        // intent.
        assertEquals(212, o.outWidth);
        assertEquals(520, o.outHeight);
        // The file's first four bytes, read big-endian, must be the start of the PNG signature.
        assertEquals(0x89504E47, ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).getInt());
    }

    @Test
    public void cancelGivesResultCanceled() {
        CropImageActivity a = open(serveImage(100, 100, 0xFF000000));
        a.findViewById(R.id.btn_crop_cancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void presetBackgroundShowsUntilRestoredToDefault() {
        // Preset 0 is stored in app state before opening, so the image and scrim are shown; after
        // clear, a later activity hides the image and has no drawable.
        BackgroundManager.setPreset(RuntimeEnvironment.getApplication(), 0);
        CropImageActivity a = open(serveImage(100, 100, 0xFF000000));
        ImageView bg = a.findViewById(R.id.bg_image);
        assertEquals(View.VISIBLE, bg.getVisibility());
        assertNotNull(bg.getDrawable());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bg_scrim).getVisibility());

        BackgroundManager.clear(a);
        CropImageActivity b = open(serveImage(100, 100, 0xFF000000));
        ImageView bg2 = b.findViewById(R.id.bg_image);
        assertEquals(View.GONE, bg2.getVisibility());
        assertNull(bg2.getDrawable());
    }
}
