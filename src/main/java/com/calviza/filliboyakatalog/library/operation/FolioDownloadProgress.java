package com.calviza.filliboyakatalog.library.operation;

/**
 * Contains all the information about a {@link FolioDownload} progress.
 */
public class FolioDownloadProgress extends DownloadProgress {

  public static enum State {
    QUOTA_PENDING,
    QUOTA,
    ENTITLEMENT,
    METADATA,
    DOWNLOADING,
    NONCE,
    COMPLETED;
  }

  /**
   * New progress starts at QUOTA_PENDING with zero requested bytes.
   */
  private State _state = State.QUOTA_PENDING;
  private long _totalRequestedBytes = 0l; // The requested total data in bytes

  /**
   * Constructor.
   *
   * @param totalBytes
   */
  public FolioDownloadProgress(long totalBytes) {
    super(totalBytes);
  }

  //
  // Accessors
  //

  public State getState() {
    return _state;
  }

  public long getTotalRequestedBytes() {
    return _totalRequestedBytes;
  }

  //
  // Mutators
  //

  protected State setState(State state) {
    _state = state;
    return state;
  }

  protected long setTotalRequestedBytes(long totalRequestedBytes) {
    _totalRequestedBytes = totalRequestedBytes;
    return totalRequestedBytes;
  }

  //
  // Helpers
  //

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((_state == null) ? 0 : _state.hashCode());
    result = prime * result + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // The superclass check already rejects null and other classes, so the cast below cannot fail.
    if ( !super.equals(obj) )
      return false;
    if (getClass() != obj.getClass())
      return false;
    FolioDownloadProgress other = (FolioDownloadProgress) obj;
    if (_state != other._state)
      return false;
    if (_totalRequestedBytes != other._totalRequestedBytes)
      return false;
    return true;
  }

  /**
   * Gives a new clone/copy of this progress object updated with the given values.
   * Optionally can take whatever values you want to use. Note: null values are ignored.
   *
   * @param totalBytes
   * @param totalRequestedBytes
   * @param bytesDownloaded
   * @param bytesExtracted
   * @param bytesValidated
   * @param state
   * @return
   */
  public FolioDownloadProgress cloneForUpdate(Long totalBytes, Long totalRequestedBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated, State state) {
    long newTotal = (totalBytes != null) ? totalBytes.longValue() : getTotalBytes();
    FolioDownloadProgress progress = new FolioDownloadProgress(newTotal);
    // The base override handles the byte counters; the overload below then copies the requested
    // total and state, with null keeping this object's value.
    super.override(progress, totalBytes, bytesDownloaded, bytesExtracted, bytesValidated);
    override(progress, totalRequestedBytes, state);
    return progress;
  }

  /**
   * Override values of the given {progress} object with new ones; where a value is null,
   * the current data of this object is used instead.
   *
   * @param progress
   * @param totalRequestedBytes
   * @param state
   */
  protected void override(FolioDownloadProgress progress,Long totalRequestedBytes, State state) {
    progress._totalRequestedBytes = (totalRequestedBytes != null) ? totalRequestedBytes.longValue() : _totalRequestedBytes;
    // A null state keeps the current one, so a state can never be cleared to null through this
    // path.
    progress._state = (state != null) ? state : _state;
  }

}
