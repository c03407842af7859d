/*
 * Exposes a "receiptService" to the JavaScript bridge that, when activated, subscribes to the
 * library model's change signal and looks through each change list for the isCurrentlySubscribed
 * property.
 */
package com.calviza.filliboyakatalog.jsapi;

import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.model.PropertyChange;
import com.calviza.filliboyakatalog.signal.Signal;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONObject;

public class ReceiptApi  extends JsApiService {

    private LibraryModel _libraryModel;

    /**
     * Created once with the object, so every activation adds this same handler.
     */
    private Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryModelChangedHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changeList) {
            for (PropertyChange<LibraryModel> pc : changeList) {
                if ("isCurrentlySubscribed".equals(pc.getPropertyName())) {
                  
                }
            }
        }
    };

    @Inject
    ReceiptApi(LibraryModel libraryModel) {
        _libraryModel = libraryModel;
    }

    @Override
    public String getName() {
        return "receiptService";
    }

    @Override
    public JSONObject onActivate() {
        _libraryModel.getChangedSignal().add(_libraryModelChangedHandler);
        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson() {
       // Returning null makes activate hand back nothing and the mediator leave this service out
       // of the init message.
       return null;
    }

    @Override
    protected void call(JsApiAction action) {

    }
}
