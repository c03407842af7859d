/*
 * The set of orientations a folio or article supports, with a static method that intersects two
 * such sets.
 */
package com.calviza.filliboyakatalog.foliomodel;

/**
 * The orientations a folio or article can be shown in. Stored in the database by name.
 */
public enum SupportedOrientations
{
    BOTH,
    PORTRAIT_ONLY,
    LANDSCAPE_ONLY,
    NONE;

    /**
     * The orientations that both arguments support: BOTH with PORTRAIT_ONLY gives PORTRAIT_ONLY,
     * PORTRAIT_ONLY with LANDSCAPE_ONLY gives NONE. A null argument supports nothing known and
     * leaves the other argument as the result.
     */
    public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations one, SupportedOrientations two)
    {
        // Both arguments null gives null.
        if (one == null)
        {
            return two;
        }
        // Equal values, a missing second value, or BOTH as the second all keep the first:
        // LANDSCAPE_ONLY with BOTH gives LANDSCAPE_ONLY, and NONE with BOTH gives NONE.
        if (two == null || one == two || two == BOTH)
        {
            return one;
        }
        // BOTH against any other value yields that value, NONE included, so the result is the same
        // whichever argument comes first.
        if (one == BOTH)
        {
            return two;
        }
        // Different values, neither BOTH: portrait against landscape, or either against NONE.
        return NONE;
    }
}
