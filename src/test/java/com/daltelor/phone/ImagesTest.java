/*
 * Robolectric tests that drive MainActivity's image library against a BandStandIn installed on the
 * application: a picked photo goes through the document picker, CropImageActivity and the upload,
 * a preset is sent by tapping it, a collapsed section is remembered, and an oversized image is
 * refused. The band records what it receives in images, which maps a file name to PNG bytes, and
 * in imageInfo, which maps the same name to its JSON details. Uploads run asynchronously, so every
 * check on the band waits with Wait.until first.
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BandStandIn;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a freshly installed band
     * before any activity is built.
     */
    private final BandStandIn band = BandStandIn.install(RuntimeEnvironment.getApplication());

    private static View library(MainActivity a) {
        return a.findViewById(R.id.library_list);
    }

    /**
     * Callers wait for the entry first, since a missing name leaves png null.
     */
    private static Bitmap onBand(BandStandIn band, String name) {
        byte[] png = band.images.get(name);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void ownImageIsCroppedColouredAndArrivesWholeAtTheBandSize() throws Exception {
        MainActivity a = MainActivityTest.connect(band);
        Uri uri = CropImageActivityTest.serveImage(800, 600, 0xFF1A2B6C);
        a.findViewById(R.id.btn_add_image).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Returning the served Uri as the picker's result makes MainActivity start the crop screen
        // next.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        Intent cropIntent = shadowOf(a).getNextStartedActivity();
        // The crop request carries the design size 212 by 520, which the bitmap on the band must
        // match exactly.
        assertEquals(212, cropIntent.getIntExtra("design_width", 0));
        assertEquals(520, cropIntent.getIntExtra("design_height", 0));
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The OK click is repeated until the crop screen finishes, so a click made before the
        // screen is ready is simply tried again.
        Wait.until(() -> {
            crop.findViewById(R.id.btn_crop_ok).performClick();
            return crop.isFinishing();
        });
        // Handing the crop result back under the crop request starts the upload; the overlay shows
        // at once and hides when the transfer ends.
        shadowOf(a).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.transfer_overlay).getVisibility());
        Wait.until(() -> a.findViewById(R.id.transfer_overlay).getVisibility() == View.GONE);

        Wait.until(() -> band.images.size() == 1);
        String name = band.images.keySet().iterator().next();
        Bitmap got = onBand(band, name);
        assertEquals(212, got.getWidth());
        assertEquals(520, got.getHeight());
        JSONObject colors = band.imageInfo.get(name).getJSONObject("colors");
        assertTrue(colors.getString("primary").matches("#[0-9A-F]{6}"));
        assertEquals("上传完成，请在手环「样式→图片背景」中应用该图", ShadowToast.getTextOfLatestToast());
        assertNotNull(MethodsTabTest.textView(library(a), "图片 1"));
    }

    @Test
    public void presetTappedForABand10ArrivesAt212By520() throws Exception {
        MainActivity a = MainActivityTest.connect(band);
        // Preset entries stay hidden until the preset header row, the parent of its label, is
        // tapped open.
        assertNull(MethodsTabTest.textView(library(a), "星光"));
        ((View) MethodsTabTest.textView(library(a), "预设库").getParent()).performClick();
        ((View) MethodsTabTest.textView(library(a), "星光").getParent()).performClick();
        // A tapped preset is sent under a fixed file name, and its display label travels in the
        // note field.
        Wait.until(() -> band.images.containsKey("starry.png"));
        Bitmap got = onBand(band, "starry.png");
        assertEquals(212, got.getWidth());
        assertEquals(520, got.getHeight());
        assertEquals("星光", band.imageInfo.get("starry.png").getString("note"));
    }

    @Test
    public void collapsedSectionHidesItsGridAndStaysCollapsedAfterARestart() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(MethodsTabTest.textView(library(a), "还没有上传过图片，点「上传图片」从相册选一张"));
        ((View) MethodsTabTest.textView(library(a), "我的预设").getParent()).performClick();
        assertNull(MethodsTabTest.textView(library(a), "还没有上传过图片，点「上传图片」从相册选一张"));
        assertNotNull(MethodsTabTest.textView(library(a), "▲"));
        // A freshly built second activity also starts collapsed, so the state is persisted rather
        // than held by the first activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(MethodsTabTest.textView(library(again), "还没有上传过图片，点「上传图片」从相册选一张"));
    }

    @Test
    public void imageOverTheBandLimitShowsTheRefusal() {
        // A 100-byte limit makes the band refuse the preset, and nothing may be stored.
        band.maxImageBytes = 100;
        MainActivity a = MainActivityTest.connect(band);
        ((View) MethodsTabTest.textView(library(a), "预设库").getParent()).performClick();
        ((View) MethodsTabTest.textView(library(a), "极光").getParent()).performClick();
        Wait.until(() -> a.findViewById(R.id.transfer_overlay).getVisibility() == View.GONE);
        assertEquals("图片过大，手环已拒收（上限 1.5MB），请压缩后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(band.images.isEmpty());
    }
}
