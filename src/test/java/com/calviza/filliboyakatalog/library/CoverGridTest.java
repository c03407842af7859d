/*
 * Lists a price for the summer product in the billing store, then opens the library. It checks
 * that the grid shows both served folios with their ids, title and price or free label. It then
 * waits until the spring cover's preview image has loaded as a bitmap.
 */
package com.calviza.filliboyakatalog.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverGridTest extends AppTestCase {

    @Test
    public void gridShowsTheServedFoliosWithPreviewTitleAndState() throws Exception {
        // The price is listed before the library starts so that it is known when the summer cover
        // is bound. The spring folio is expected to read Free.
        BillingStore.listProduct("com.calviza.filliboyakatalog.summer", "$1.99");
        LibraryActivity activity = startLibrary();
        final GridView grid = (GridView) activity.findViewById(R.id.gridview);
        waitFor("two covers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The grid is measured and laid out inside each poll, because an adapter view
                // creates its children only on layout and the folio list arrives later.
                grid.measure(1080, 1920);
                grid.layout(0, 0, 1080, 1920);
                return grid.getChildCount() == 2;
            }
        });
        // Child order follows the grid's adapter, with summer first and spring second.
        CoverView summer = (CoverView) grid.getChildAt(0);
        CoverView spring = (CoverView) grid.getChildAt(1);
        assertEquals("summer", summer.getFolio().getId());
        assertEquals("$1.99", ((TextView) summer.findViewById(R.id.cover_detail)).getText().toString());
        assertEquals("spring", spring.getFolio().getId());
        assertEquals("Katalog", ((TextView) spring.findViewById(R.id.cover_text)).getText().toString());
        assertEquals("Free", ((TextView) spring.findViewById(R.id.cover_detail)).getText().toString());
        final ImageView image = (ImageView) spring.findViewById(R.id.cover_image);
        // The preview arrives after the cover is bound, so the drawable is polled until it is a
        // BitmapDrawable.
        waitFor("the preview", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() instanceof BitmapDrawable;
            }
        });
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }
}
