/*
 * Carries only a section's name and server version; a null version means it was not given.
 */
package com.calviza.filliboyakatalog.model.vo;

import java.io.Serializable;

/**
 * The values given for one section of a folio, applied by the Section constructor and
 * Section.updateWith. Sections are keyed by name; the default section is named "".
 */
public class SectionDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String name;
    public Integer serverVersion;
}
