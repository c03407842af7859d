/*
 * Describes a button overlay: its normal and pressed images for each orientation, and its event
 * bindings.
 */
package com.calviza.filliboyakatalog.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A button: an image for its normal state and one for while it is pressed, in each orientation,
 * and the actions its events run.
 */
public class ButtonOverlay extends Overlay
{
    private static final long serialVersionUID = 1L;

    public Asset portraitNormalAsset;
    public Asset landscapeNormalAsset;
    public Asset portraitDownAsset;
    public Asset landscapeDownAsset;
    /**
     * Starts as an empty list rather than null, so callers can add bindings straight away.
     */
    public List<OnEventOverlayBinding> bindings = new ArrayList<OnEventOverlayBinding>();

    public ButtonOverlay(String id)
    {
        super(id);
    }
}
