/*
 * Model of a nested list of actions. The reader builds one for each sequence or parallel element,
 * and one to wrap several onClick actions.
 */
package com.calviza.filliboyakatalog.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions run one after another (SEQUENCE, repeated loopCount times, a negative count without end)
 * or together (PARALLEL).
 */
public class OverlayActionGroup extends BaseOverlayAction
{
    private static final long serialVersionUID = 1L;

    public enum Type
    {
        SEQUENCE,
        PARALLEL
    }

    public Type type;
    public List<BaseOverlayAction> actions = new ArrayList<BaseOverlayAction>();
    /**
     * Stays 1 unless a loopCount attribute is given.
     */
    public int loopCount = 1;
}
