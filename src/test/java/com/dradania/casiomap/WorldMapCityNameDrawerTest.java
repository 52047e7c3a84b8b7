/*
 * Draws "TOKYO" into a transparent 300 by 100 bitmap with each drawer type and checks individual
 * pixels. NORMAL must give a red band just above the base line, white text, and nothing 14 dp
 * above it. LARGE must also fill that higher row and draw the blue icon. Native graphics mode
 * makes the drawing produce real pixels.
 */
package com.dradania.casiomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.SizeF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldMapCityNameDrawerTest {

    private static Bitmap draw(WorldMapCityNameDrawer.DrawerType type, Bitmap icon) {
        // A new ARGB_8888 bitmap is fully transparent, so getPixel returns 0 wherever nothing was
        // drawn.
        Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        WorldMapCityNameDrawer drawer = new WorldMapCityNameDrawer(type);
        drawer.setBaseColor(Color.RED);
        drawer.setTextColor(Color.WHITE);
        drawer.setTextSize(10);
        drawer.drawCityName(new Canvas(bitmap), "TOKYO", 150, 90, icon, new SizeF(8, 8), 2);
        return bitmap;
    }

    // Text edges are blended with the band, so the text is found by its green channel.
    private static boolean contains(Bitmap bitmap, int color) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // White text is matched by any pixel with green above 200, because blending with
                // the red band lowers red's share, not green's. Any other colour must match
                // exactly.
                if (color == Color.WHITE ? Color.green(pixel) > 200 : pixel == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void drawsBandTextAndIconForEachDrawerType() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // The row 14 dp above the base line at y 90: 76 at density 1 and 62 at density 2.
        int row = Math.round(90 - 14 * density);

        Bitmap normal = draw(WorldMapCityNameDrawer.DrawerType.NORMAL, null);
        assertEquals(Color.RED, normal.getPixel(150, 89));
        assertTrue(contains(normal, Color.WHITE));
        // NORMAL leaves that row empty, while the LARGE drawing below fills it with red, so only
        // LARGE's band reaches 14 dp up.
        assertEquals(0, normal.getPixel(150, row));
        assertEquals(0, normal.getPixel(150, 50));

        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        Bitmap large = draw(WorldMapCityNameDrawer.DrawerType.LARGE, icon);
        assertEquals(Color.RED, large.getPixel(150, row));
        assertTrue(contains(large, Color.BLUE));
        assertTrue(contains(large, Color.WHITE));
    }
}
