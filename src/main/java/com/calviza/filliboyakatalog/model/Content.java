/*
 * Interface shared by folios, sections and folio parts for what their download and installation
 * code needs: the server and installed versions, the checks that gate download, archive and
 * update, the temporary download file and the storage id. The setters that change state take a
 * ModificationKey. As an OperationOwner the item can own operations, and Persistable lets it be
 * stored.
 */
package com.calviza.filliboyakatalog.model;

import com.calviza.filliboyakatalog.persistence.Persistable;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.ModificationKey;
import com.calviza.filliboyakatalog.utils.operation.OperationOwner;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A stored item whose data package is downloaded and installed from the server (a folio, a
 * section or a folio part). It owns the operations that change it, and only the holder of its
 * modification key may change its installation state.
 */
public interface Content<T> extends OperationOwner, Persistable {

    /**
     * @return the version the server has for this item, or -1 if it has none
     */
    int getCurrentServerVersion();

    /**
     * Marks the item as gone from the server by clearing its server version.
     */
    void markForDeletion(ModificationKey key);

    /**
     * @return the version of the data package that is installed, or -1
     */
    int getInstalledVersion();

    /**
     * isInstalled is the test that SectionDownload and SectionUpdate use to choose which parts go
     * into a download.
     */
    boolean isInstalled();

    boolean canDownload();

    boolean canArchive();

    boolean canUpdate();

    void setInstalledVersion(ModificationKey key, int newVersion);

    void setInstalled(ModificationKey key, boolean isInstalled);

    /**
     * @return the file the item's data package is downloaded into before it is installed
     */
    File getTempFile(ModificationKey key) throws IOException;

    /**
     * @return the id under which the item is stored, locally and on disk
     */
    String getLocalStorageId();

    /**
     * @return the size in bytes of the item's download, or -1 if it is unknown
     */
    long getDownloadSize();

    Signal<List<PropertyChange<T>>> getChangedSignal();
}
