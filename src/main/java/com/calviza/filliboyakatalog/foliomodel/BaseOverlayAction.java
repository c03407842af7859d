/*
 * Common serializable supertype for the actions an overlay binding runs.
 */
package com.calviza.filliboyakatalog.foliomodel;

import java.io.Serializable;

/**
 * Base of what an overlay binding runs: a single action or a group of actions.
 */
public abstract class BaseOverlayAction implements Serializable
{
    private static final long serialVersionUID = 1L;
}
