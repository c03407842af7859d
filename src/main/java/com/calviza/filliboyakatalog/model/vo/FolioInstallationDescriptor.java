/*
 * Extends the folio descriptor with the folio's own installed version, flag and storage id, plus
 * per-section and per-part installation records.
 */
package com.calviza.filliboyakatalog.model.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of a folio with its installation state and that of its sections and parts, taken
 * before an update (Folio.createFolioInstallationDescriptor) and kept serialized with the update,
 * so that a failed update can put the folio back (Folio.updateInstallationWith).
 */
public class FolioInstallationDescriptor extends FolioDescriptor
{
    private static final long serialVersionUID = 1L;

    public Integer installedVersion;
    public Boolean isInstalled;
    public String localStorageId;

    /**
     * These lists start empty and are separate from the plain descriptor lists inherited from
     * FolioDescriptor.
     */
    public List<SectionInstallationDescriptor> sectionInstallationDescriptors = new ArrayList<SectionInstallationDescriptor>();
    public List<ArticleInstallationDescriptor> articleInstallationDescriptors = new ArrayList<ArticleInstallationDescriptor>();
}
