package com.calviza.filliboyakatalog.library.operation;

/**
 * Receives download operations to watch; the concrete progress type is left open by the wildcard.
 */
public interface DownloadManager {
  /**
   * Monitor a specific operation.
   *
   * @param operation
   */
  public void monitor(BaseFolioDownload<?> operation);
}
