package com.calviza.filliboyakatalog.library.operation;

/**
 * Byte counters for the stages of a download.
 */
public class DownloadProgress {
  private long _totalBytes          = 0l;
  private long _bytesDownloaded     = 0l;
  private long _bytesValidated      = 0l;
  private long _bytesExtracted      = 0l;

  public DownloadProgress(long totalBytes) {
    _totalBytes = totalBytes;
  }

  protected void setTotalBytes(long totalBytes) {
    _totalBytes = totalBytes;
  }

  protected void setBytesDownloaded(long bytesDownloaded) {
    _bytesDownloaded = bytesDownloaded;
  }

  protected void setBytesValidated(long bytesValidated) {
    _bytesValidated = bytesValidated;
  }

  protected void setBytesExtracted(long bytesExtracted) {
    _bytesExtracted = bytesExtracted;
  }

  public long getTotalBytes() {
    return _totalBytes;
  }

  public long getBytesDownloaded() {
    return _bytesDownloaded;
  }

  public long getBytesValidated() {
    return _bytesValidated;
  }

  public long getBytesExtracted() {
    return _bytesExtracted;
  }

  //
  // Helpers
  //

  @Override
  public int hashCode() {
    int result = 1;
    // Folds each long into an int by XOR of its high and low halves, matching the fields compared
    // in equals.
    result = 31 * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
    result = 31 * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
    result = 31 * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
    result = 31 * result + (int)(_totalBytes ^ (_totalBytes >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    // Exact class match, so a FolioDownloadProgress never equals a plain DownloadProgress with the
    // same counters.
    if (getClass() != obj.getClass()) {
      return false;
    }

    DownloadProgress other = (DownloadProgress) obj;

    if (_bytesDownloaded != other._bytesDownloaded) {
      return false;
    }

    if (_bytesExtracted != other._bytesExtracted) {
      return false;
    }

    if (_bytesValidated != other._bytesValidated) {
      return false;
    }

    if (_totalBytes != other._totalBytes) {
      return false;
    }

    return true;
  }

  /**
   * Gives a new clone/copy of this progress object updated with the given values.
   * Optionally can take whatever values you want to use. Note: null values are ignored.
   *
   * @param totalBytes
   * @param bytesDownloaded
   * @param bytesExtracted
   * @param bytesValidated
   *
   * @return
   */
  public DownloadProgress cloneForUpdate(Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated) {
    // Computed first because the constructor needs a total; override then writes the same value
    // again, so null keeps this object's total.
    long newTotal = (totalBytes != null) ? totalBytes.longValue() : _totalBytes;
    DownloadProgress progress = new DownloadProgress(newTotal);
    override(progress, totalBytes, bytesDownloaded, bytesExtracted, bytesValidated);
    return progress;
  }

  /**
   * Overrides values in the given {progress} object with new ones; where a value is null,
   * the current data of this object is used instead.
   *
   * @param progress
   * @param totalBytes
   * @param bytesDownloaded
   * @param bytesExtracted
   * @param bytesValidated
   */
  protected void override(DownloadProgress progress, Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated) {
    // Each null argument falls back to this object's field, so override(progress, null, null,
    // null, null) copies this object into progress.
    progress._totalBytes = (totalBytes != null) ? totalBytes.longValue() : _totalBytes;
    progress._bytesDownloaded = (bytesDownloaded != null) ? bytesDownloaded.longValue() : _bytesDownloaded;
    progress._bytesValidated = (bytesValidated != null) ? bytesValidated.longValue() : _bytesValidated;
    progress._bytesExtracted = (bytesExtracted != null) ? bytesExtracted.longValue() : _bytesExtracted;
  }
}
