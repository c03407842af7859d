/*
 * Model of a wait step. The reader keeps timeInMs at 0 and loopCount at 1 when the sleep element
 * omits them.
 */
package com.calviza.filliboyakatalog.foliomodel;

/**
 * Waits timeInMs milliseconds, loopCount times, inside a sequence.
 */
public class SleepOverlayAction extends BaseOverlayAction
{
    private static final long serialVersionUID = 1L;

    public int timeInMs;
    public int loopCount = 1;
}
