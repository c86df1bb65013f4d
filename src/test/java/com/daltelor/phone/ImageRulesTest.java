/*
 * Checks the image side of the app. ImageTransferHandler's start, chunk and end exchange runs
 * against a silent BandStandIn, with replies fed to handle by hand and sent messages read from the
 * band's received list. Further tests cover ColorAnalyzer's text colours on dark, light and grey
 * images, PresetImageScaler's output sizes, and the width and height rules of BandDevice and
 * PresetCatalog.
 */
package com.daltelor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.xiaomi.xms.wearable.message.MessageApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.BandStandIn;

@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Returns the latest message the band received, and throws when none has arrived.
     */
    private static String last(BandStandIn band) {
        return band.received.get(band.received.size() - 1);
    }

    @Test
    public void transferSendsStartChunksOnRequestAndEnd() throws Exception {
        BandStandIn band = BandStandIn.install(RuntimeEnvironment.getApplication());
        band.silent = true;
        MessageApi messageApi = new MessageApi(ctx);
        shadowOf(Looper.getMainLooper()).idle();
        ImageTransferHandler handler = new ImageTransferHandler(messageApi);
        List<String> events = new ArrayList<>();
        ImageTransferHandler.Callback cb = new ImageTransferHandler.Callback() {
            @Override public void onProgress(String msg) {}
            @Override public void onProgressPercent(int pct) { events.add(pct + "%"); }
            @Override public void onDone(String msg) { events.add("done"); }
            @Override public void onError(String msg) { events.add(msg); }
        };
        // 12000 bytes with values i mod 256 make the chunk text predictable. As hex they are 24000
        // characters, which at 10240 per chunk gives n = 3.
        byte[] png = new byte[12000];
        for (int i = 0; i < png.length; i++) png[i] = (byte) i;
        handler.startPng(band.nodeId, png, "a.png", "备注", "{\"primary\":\"#FFFFFF\"}", cb);
        Wait.until(() -> band.received.size() == 1);
        JSONObject start = new JSONObject(last(band));
        assertEquals("start", start.getString("c"));
        assertEquals(3, start.getInt("n"));
        assertEquals(12000, start.getInt("bytes"));
        assertEquals("#FFFFFF", start.getJSONObject("colors").getString("primary"));

        assertTrue(handler.handle("{\"c\":\"ready\"}"));
        Wait.until(() -> band.received.size() == 2);
        // ready triggers chunk 0: a d and an 8-digit index, then the hex of bytes 00 01 02 onward,
        // 9 + 10240 characters in all.
        assertTrue(last(band).startsWith("d00000000000102"));
        assertEquals(9 + 10240, last(band).length());
        // The band's d reply names the chunk to send next; chunk 2 is the last one, holding 24000
        // - 2*10240 = 3520 hex characters.
        handler.handle("{\"c\":\"d\",\"n\":2}");
        Wait.until(() -> band.received.size() == 3);
        assertEquals("d00000002", last(band).substring(0, 9));
        assertEquals(9 + 24000 - 2 * 10240, last(band).length());
        // A request for index 3, equal to the chunk count, gets the end message instead of a
        // chunk.
        assertTrue(handler.handle("{\"c\":\"d\",\"n\":3}"));
        Wait.until(() -> band.received.size() == 4);
        assertEquals("{\"c\":\"end\"}", last(band));
        // 66 is 2*100/3 truncated, and it is the only percentage this run reports before done.
        assertEquals(List.of("66%", "done"), events);
        assertFalse(handler.isBusy());
        assertFalse(handler.handle("{\"c\":\"d\",\"n\":1}"));

        // A second transfer with a null note and null colours still starts, and an error reply
        // from the band ends it with the error text prefixed.
        handler.startPng(band.nodeId, png, "b.png", null, null, cb);
        assertTrue(handler.handle("{\"c\":\"error\",\"error\":\"disk\"}"));
        assertEquals("手环端错误: disk", events.get(events.size() - 1));
        assertFalse(handler.isBusy());
    }

    private static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(80, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private static double luma(String hex) {
        int c = Color.parseColor(hex);
        return 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coloursAreReadableOnDarkLightAndGreyImages() throws Exception {
        JSONObject dark = new JSONObject(ColorAnalyzer.analyze(solid(0xFF102A6B)));
        JSONObject light = new JSONObject(ColorAnalyzer.analyze(solid(0xFFF5E08A)));
        for (String k : new String[]{"primary", "secondary", "muted"}) {
            assertTrue(dark.getString(k).matches("#[0-9A-F]{6}"));
            // Each colour must be uppercase 6-digit hex and at least 80 luma away from the
            // background: lighter on the dark image, darker on the light one.
            assertTrue(k, luma(dark.getString(k)) > luma("#102A6B") + 80);
            assertTrue(k, luma(light.getString(k)) < luma("#F5E08A") - 80);
        }
        // Neutral greys get fixed palettes: the mid grey gets exactly this light set, and the
        // light grey gets the dark primary #181C22.
        assertEquals("{\"primary\":\"#E8EEF5\",\"secondary\":\"#A8B4C2\",\"muted\":\"#7A8592\"}", ColorAnalyzer.analyze(solid(0xFF606060)));
        assertEquals("#181C22", new JSONObject(ColorAnalyzer.analyze(solid(0xFFD0D0D0))).getString("primary"));

        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createScaledBitmap(solid(0xFF102A6B), 48, 64, false).compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap decoded = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // analyze must leave the bitmap it is given usable; this is checked on one decoded from
        // PNG bytes.
        ColorAnalyzer.analyze(decoded);
        assertFalse(decoded.isRecycled());
    }

    @Test
    public void presetScalerReencodesCoverCropsAndReturnsNullForAMissingAsset() {
        byte[] same = PresetImageScaler.scaleToScreen(ctx, "presets/band10/aurora.png", 106, 260);
        Bitmap s = BitmapFactory.decodeByteArray(same, 0, same.length);
        assertEquals(106, s.getWidth());
        assertEquals(260, s.getHeight());
        // Design-size, wide and tall targets all come out at exactly the requested size, so the
        // image is cropped to fill the target.
        for (int[] size : new int[][]{{212, 520}, {300, 100}, {50, 400}}) {
            byte[] png = PresetImageScaler.scaleToScreen(ctx, "presets/band9pro/nebula.png", size[0], size[1]);
            Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertEquals(size[0], b.getWidth());
            assertEquals(size[1], b.getHeight());
        }
        assertNull(PresetImageScaler.scaleToScreen(ctx, "presets/band10/nebula.png", 212, 520));
    }

    @Test
    public void bandWidthIsGuessedFromTheNameAndGivesTheScreenHeight() {
        // Band 9 Pro gives 336 and Band-10 gives 212, while Band 100 is not read as 10. Watch 5
        // and 红米手表 6 give 432, but a bare 手表 gives nothing.
        assertEquals(Integer.valueOf(336), BandDevice.guessWidthFromName("Xiaomi Band 9 Pro"));
        assertEquals(Integer.valueOf(212), BandDevice.guessWidthFromName("Smart Band-10 NFC"));
        assertNull(BandDevice.guessWidthFromName("Band 100"));
        assertEquals(Integer.valueOf(432), BandDevice.guessWidthFromName("REDMI Watch 5"));
        assertEquals(Integer.valueOf(432), BandDevice.guessWidthFromName("红米手表 6"));
        assertNull(BandDevice.guessWidthFromName("手表"));
        // Heights are 520, 480 and 514 for the three known widths, and an unknown width falls back
        // to 480.
        assertEquals(520, BandDevice.screenHeight(212));
        assertEquals(480, BandDevice.screenHeight(336));
        assertEquals(514, BandDevice.screenHeight(432));
        assertEquals(480, BandDevice.screenHeight(100));
        // assetDir(212) ends in band10 after an 8-character prefix, matching the presets/band10
        // asset paths, and listFor(212) has 16 entries.
        assertEquals("band10", PresetCatalog.assetDir(212).substring(8));
        assertEquals(16, PresetCatalog.listFor(212).length);
    }
}
