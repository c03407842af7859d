/*
 * Lists summer as a priced store product, taps its cover, and captures the purchase operation from
 * the folio's change signal when currentStateChangingOperation turns non-null. Once that operation
 * is done and the folio has none running, the test checks three things. The operation is a
 * FolioPurchase that failed with the store's error, no entitlement was recorded, and no alert
 * dialog was shown.
 */
package com.calviza.filliboyakatalog.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.android.vending.billing.BillingStore;
import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.library.operation.FolioPurchase;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.PropertyChange;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationState;
import com.google.common.base.Strings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class PurchaseIssueTest extends AppTestCase {

    @Test
    public void aTapOnThePricedCoverIsCancelledByTheStoreAndLeavesTheIssueUnentitled() throws Exception {
        // Listing the product with a price gives summer a store item for the tap to buy.
        BillingStore.listProduct("com.calviza.filliboyakatalog.summer", "$1.99");
        LibraryActivity activity = startLibrary();
        final GridView grid = (GridView) activity.findViewById(R.id.gridview);
        waitFor("the covers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                grid.measure(1080, 1920);
                grid.layout(0, 0, 1080, 1920);
                // The grid is expected to show two covers, with summer as the first child.
                return grid.getChildCount() == 2;
            }
        });
        CoverView summer = (CoverView) grid.getChildAt(0);
        final Folio folio = summer.getFolio();
        assertEquals("summer", folio.getId());

        // The store answers at once, so the purchase is caught as it starts rather than looked up.
        final List<Object> started = new CopyOnWriteArrayList<Object>();
        folio.getChangedSignal().add(new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes) {
                for (PropertyChange<Folio> change : changes) {
                    // Only starts are recorded. The change back to null when the operation ends is
                    // skipped, so started.get(0) is the purchase itself.
                    if (change.getPropertyName().equals("currentStateChangingOperation") && change.getNewValue() != null) {
                        started.add(change.getNewValue());
                    }
                }
            }
        });
        summer.performClick();
        waitFor("the purchase", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits until the operation is done and the folio's current operation is
                // cleared, so the checks run on a settled folio.
                return !started.isEmpty() && ((Operation<?>) started.get(0)).isDone()
                        && folio.getCurrentStateChangingOperation() == null;
            }
        });
        final Operation<?> purchase = (Operation<?>) started.get(0);
        assertTrue(purchase instanceof FolioPurchase);
        assertEquals(OperationState.FAILED, purchase.getState());
        // The store's error shows up as the start of the throwable's message.
        assertTrue(purchase.getThrowable().getMessage().startsWith("Response: ERROR"));
        // nullToEmpty treats a null entitlement type and an empty one the same way.
        assertEquals("", Strings.nullToEmpty(folio.getEntitlementType()));
        // The failed purchase shows no alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
