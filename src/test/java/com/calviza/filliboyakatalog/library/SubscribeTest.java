package com.calviza.filliboyakatalog.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.library.operation.Subscribe;
import com.calviza.filliboyakatalog.model.PropertyChange;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public class SubscribeTest extends AppTestCase {

    @Test
    public void theStoreSellsNoSubscriptionSoNoneIsAddedAndTheItemStays() throws Exception {
        LibraryActivity activity = startLibrary();
        final LibraryModel library = get(LibraryModel.class);
        final AtomicReference<Subscribe> subscribe = new AtomicReference<Subscribe>();
        library.getChangedSignal().add(new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
            @Override
            public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
                for (PropertyChange<LibraryModel> change : changes) {
                    if (change.getNewValue() instanceof Subscribe) {
                        subscribe.set((Subscribe) change.getNewValue());
                    }
                }
            }
        });
        shadowOf(activity).clickMenuItem(R.id.menu_subscribe);
        waitFor("the subscribe and the update after it", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return subscribe.get() != null && subscribe.get().isDone() && library.getCurrentStateChangingOperation() == null;
            }
        });
        assertEquals(OperationState.COMPLETED, subscribe.get().getState());
        assertFalse(library.isCurrentlySubscribed());
        assertTrue(library.getSubscriptions().isEmpty());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_subscribe).isVisible());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
