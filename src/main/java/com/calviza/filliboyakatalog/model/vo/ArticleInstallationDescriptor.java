/*
 * Adds the part's recorded installation state; a null field means that value was not recorded.
 */
package com.calviza.filliboyakatalog.model.vo;

/**
 * A part's descriptor together with its installation state, part of a
 * {@link FolioInstallationDescriptor}.
 */
public class ArticleInstallationDescriptor extends ArticleDescriptor
{
    private static final long serialVersionUID = 1L;

    public Integer installedVersion;
    public Boolean isInstalled;
    public String localStorageId;
}
