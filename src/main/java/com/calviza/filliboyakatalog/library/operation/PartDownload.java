package com.calviza.filliboyakatalog.library.operation;

import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.distribution.DistributionService;
import com.calviza.filliboyakatalog.folioview.cache.ArticleCacheUtilities;
import com.calviza.filliboyakatalog.folioview.controller.NavigationController;
import com.calviza.filliboyakatalog.library.operation.exceptions.DistributionException;
import com.calviza.filliboyakatalog.library.operation.exceptions.PartDownloadException;
import com.calviza.filliboyakatalog.model.Content;
import com.calviza.filliboyakatalog.model.FolioPart;
import com.calviza.filliboyakatalog.persistence.PostConstruct;
import com.calviza.filliboyakatalog.utils.FileUtils;
import com.calviza.filliboyakatalog.utils.HttpUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.factories.StreamFactory;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Formatter;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Operation that downloads, validates and extracts a folio part distributed
 * via the DPS Distribution Service.
 *
 */
public class PartDownload extends Operation<PartDownload.Progress> implements PostConstruct {
	protected static final int BUFFER_SIZE = 102400;

	@Inject NavigationController _navigationController;
	@Inject BackgroundExecutor _executor;
	@Inject DistributionService _distributionService;
	@Inject StreamFactory _streamFactory;
	@Inject FileUtils _fileUtils;
	@Inject ArticleCacheUtilities _articleCacheUtilities;

	protected FolioPart< ?> _part = null;
	private boolean _serverSupportsRange = true;
	private long _contentLength = 0;
	private long _bytesDownloaded = 0;

	public PartDownload(FolioPart< ?> part) {
		super(true);
		this._part = part;

		this._isCancelable = true;
		this._isPausable = true;
		this._isDeterminate = true;
		this._isFailureTerminal = true;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		this.setOwner(_part);
	}

	public FolioPart< ?> getPart() {
		return _part;
	}

	@Override
	public void doWork() throws Throwable {
		if (_part == null) {
			throw new IllegalStateException("setPart was never called for PartDownload");
		}

		long time_beforeDownload = System.currentTimeMillis();
		DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Size: %s bytes", _part.getId(), _part.getDownloadSize());
		// The installed version is set and persisted before any bytes arrive; cleanUp resets it to
		// -1 when the operation ends without failing, so a cancelled download does not look
		// installed.
		_part.setInstalledVersion(_key, _part.getCurrentServerVersion());

		// persist changes
		try {
			_part.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist part.");
		}

		// check for existing temp file
		if (_part.getTempFile(_key).exists()) {
			// The length is cast to int, so a temp file of 2 GiB or more wraps to a negative
			// count; the resume offset relies on files staying below that.
			_bytesDownloaded = (int) _part.getTempFile(_key).length();
		}

		// Skip the network when the bytes already on disk reach either the last reported content
		// length or the part's known download size; a download size of -1 means unknown and is
		// ignored.
		if (!(_contentLength != 0 && _bytesDownloaded >= _contentLength)
				&& !(_part.getDownloadSize() != -1 && _bytesDownloaded >= _part.getDownloadSize())) {
			try {
				download();
			} catch (DistributionException e) {
				// HTTP 416 means the requested range starts at or past the end of the file, so the
				// temp file is treated as complete and processing continues to validation.
				if(e.getResponseCode() != 416) {
					throw e;
				}
			}
		}

		DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Down: %sms", _part.getId(), (System.currentTimeMillis() - time_beforeDownload));

		long time_beforeValidate = System.currentTimeMillis();
		try {
			validate();
		} catch (NoSuchAlgorithmException e) {
			DpsLog.w(DpsLogCategory.DOWNLOAD, e);
		}
		DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Val: %sms", _part.getId(), (System.currentTimeMillis() - time_beforeValidate));

		long time_beforeExtract = System.currentTimeMillis();
		extract();
		DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Extr: %sms", _part.getId(), (System.currentTimeMillis() - time_beforeExtract));

		// now all three stages are complete, update the progress with the total.
		// Final progress uses the part's download size for all three stages, regardless of how
		// many bytes were actually transferred.
		long bytesTotal = _part.getDownloadSize();
		Progress update = new Progress(_part);
		update._bytesDownloaded = bytesTotal;
		update._bytesValidated = bytesTotal;
		update._bytesExtracted = bytesTotal;
		updateProgress(update);

		_part.setInstalled(_key, true);

		deleteTempFiles();
	}

	/**
	 * super shares the same synchronized lock, so make sure we use same lock.
	 * The only time we would need to reset the progress is if we've purged the
	 * temp directory and had to start downloading again.
	 */
	@Override
	public Progress getProgress() {
		synchronized (_progressLock) {
			// Progress is rebuilt from the temp file's length, so a resumed operation reports the
			// bytes already on disk instead of zero.
			if (super.getProgress() == null) {
				resetProgress();
				super.getProgress()._content = _part;
			}
			return super.getProgress();
		}
	}

	@Override
	protected void cleanUp() {
		// A failed operation keeps its installed version and temp file; any other terminal state,
		// such as a cancel, clears both.
		if (!getState().equals(OperationState.FAILED)) {

			// unset the installed version (remove current "name" and make it -1 for older than all other available versions).
			_part.setInstalledVersion(_key, -1);
			deleteTempFiles(); // will perform deletion of temp files if cancelled
		}
	}

	//***************************************
	//********** Helper controls ************
	//***************************************

	/**
	 * @return An open connection to download the current file.
	 * @throws DistributionException
	 *             if the server response is unsuccessful or has an unexpected content type.
	 * @throws IOException
	 *             if the connection fails
	 */
	private HttpURLConnection establishConnection() throws DistributionException, IOException {
		// A server that ignored a range once gets no range again, so the whole file is requested
		// from offset 0.
		if (!_serverSupportsRange) {
			_bytesDownloaded = 0;
		}
		HttpURLConnection conn = _distributionService.getConnectionForPartDownload(_part, _bytesDownloaded);

		conn.connect();
		int responseCode = conn.getResponseCode();
		if (!HttpUtils.isHttpSuccessful(responseCode)) {
			throw new DistributionException(DistributionException.BAD_RESPONSE, "Failed to download " + _part, null, conn.getURL(), responseCode);
		}
		String contentType = conn.getContentType();
		// A missing content type would make contains throw a NullPointerException here rather than
		// a DistributionException.
		if (!contentType.contains("application/vnd.adobe.article+zip") && !contentType.contains("application/vnd.adobe.folio+zip")) {
			throw new DistributionException(DistributionException.UNEXPECTED_CONTENT_TYPE, "Failed to download " + _part + " because contentType was: "
					+ conn.getContentType(), null, conn.getURL(), responseCode);
		}
		_contentLength = conn.getContentLength();
		// Checked after connecting because only the response code shows whether the range was
		// honoured; if it was not, the body is the full file and the offset is dropped so the temp
		// file gets overwritten.
		_serverSupportsRange = HttpUtils.canSupportRange(responseCode);
		if (!_serverSupportsRange && _bytesDownloaded != 0) {
			_bytesDownloaded = 0;
		}
		return conn;
	}

	/**
	 * Download
	 * @throws DistributionException
	 *             if there was an error on the server side providing the file.
	 * @throws PartDownloadException
	 *             if there was an error writing the file locally, as detailed in the exception object.
	 */
	private void download() throws DistributionException, PartDownloadException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		HttpURLConnection conn = null; // need to close connection later
		try {
			try {
				conn = establishConnection();
				inputStream = conn.getInputStream();
			} catch (IOException e) {
				throw new PartDownloadException(PartDownloadException.NETWORK_EXCEPTION, "There was a problem establishing a connection to the server for download of "
						+ _part, e);
			}
			try {
				// Append when resuming, otherwise truncate; this must follow establishConnection,
				// which may have reset the offset to 0.
				if (_bytesDownloaded > 0) {
					outputStream = _streamFactory.createFileOutputStream(_part.getTempFile(_key), true);
				} else {
					outputStream = _streamFactory.createFileOutputStream(_part.getTempFile(_key), false);
				}
			} catch (IOException e) {
				throw new PartDownloadException(PartDownloadException.INTERNAL_FILESYSTEM_EXCEPTION, "There was a problem opening the temp file for download of " + _part, e);
			}

			// read, buffer, write
			byte[] buffer = new byte[BUFFER_SIZE];
			while (true) {
				int bytesRead;
				try {
					bytesRead = inputStream.read(buffer);
				} catch (IOException e) {
					throw new PartDownloadException(PartDownloadException.NETWORK_EXCEPTION, "Failed during download of " + _part, e);
				}
				if (bytesRead == -1) {
					break;
				}
				try {
					outputStream.write(buffer, 0, bytesRead);
				} catch (IOException e) {
					throw new PartDownloadException(PartDownloadException.INTERNAL_FILESYSTEM_EXCEPTION, "Failed during writing of downloaded content from " + _part, e);
				}
				_bytesDownloaded += bytesRead;
				Progress update = (getProgress() != null) ? getProgress() : new Progress(_part);
				update = update.cloneForUpdate(_bytesDownloaded, null, null);
				updateProgress(update);

				//Wait-Or-Pause If Necessary
				synchronized (this) {
					if (wasInterrupted()) {
						//Close Pointers To Conserve Network Data (Through Closing Sockets/Closing Active Connections)
						try {
							inputStream.close();
							conn.disconnect();
						} catch (IOException e) {
							//no need to do anything IF not connected will cause + handling exception
						}

						if (isPaused()) {
							try {
								// An interrupt while waiting means either cancel or suspend;
								// cancel deletes the temp file through cleanUp, while suspend
								// keeps it for a later resume.
								waitForResume();
							} catch (InterruptedException e) {
								//Check whether the interruption means a cancel or a suspension
								if (isCancelled()) {
									cleanUp();
									throw new CancellationException();
								} else {
									throw new SuspensionException();
								}
							}

							try {
								conn = establishConnection();
								inputStream = conn.getInputStream();
							} catch (IOException e) {
								throw new PartDownloadException(PartDownloadException.NETWORK_EXCEPTION, "There was a problem establishing a connection to the server for download of "
										+ _part, e);
							}
							// The offset may have been reset to 0, in which case the full body must overwrite the temp file.
							if (_bytesDownloaded == 0) {
								try {
									outputStream.close();
									outputStream = _streamFactory.createFileOutputStream(_part.getTempFile(_key), false);
								} catch (IOException e) {
									throw new PartDownloadException(PartDownloadException.INTERNAL_FILESYSTEM_EXCEPTION, "There was a problem opening the temp file for download of " + _part, e);
								}
							}
						} else if (isCancelled()) {
							//check To See If Process Was Cancelled
							cleanUp();
							throw new CancellationException();
						} else {
							throw new SuspensionException();
						}
					}
				}
			}

			// make sure the download stage reports completion
			if (getProgress() != null && getProgress()._bytesDownloaded < getProgress()._totalBytes && !isCancelled() && !isSuspended()) {
				Progress update = getProgress().cloneForUpdate(getProgress()._totalBytes, null, null);
				updateProgress(update);
			}
		} finally { // If any exceptions were thrown, cleanup opened streams.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Scan the temp file with an MD5 digest and compare it to the part's expected checksum.
	 * @throws PartDownloadException
	 * @throws InterruptedException
	 */
	private void validate() throws NoSuchAlgorithmException, PartDownloadException, InterruptedException {
		InputStream inputStream = null;
		MessageDigest digest = _streamFactory.getMD5Digest();
		try {
			try {
				File temp = _part.getTempFile(_key);
				inputStream = _streamFactory.createFileInputStream(temp);
			} catch (IOException e) {
				throw new PartDownloadException(PartDownloadException.INTERNAL_FILESYSTEM_EXCEPTION, "There was a problem accessing the local temp file for " + _part, e);
			}
			int bytesRead = 0;
			try {
				byte data[] = new byte[BUFFER_SIZE];
				do {
					bytesRead = inputStream.read(data);
					if (bytesRead > 0) {
						digest.update(data, 0, bytesRead);
						checkForInterruption(); // check to see if the thread has been interrupted and throw an exception if so.
					}
				} while (bytesRead != -1);
			} catch (IOException ioe) {
				throw new PartDownloadException(PartDownloadException.INTERNAL_FILESYSTEM_EXCEPTION, "There was a problem accessing the local temp file for " + _part, ioe);
			}
			// this is to compensate for the fact that the progress isn't necessarily at 100 when finished - resuming past of download before validation.
			if (getProgress()._bytesValidated < getProgress()._totalBytes) {
				Progress update = getProgress().cloneForUpdate(null, getProgress()._totalBytes, null);
				updateProgress(update);
			}
			// final pass
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
				inputStream = null;
			}
			byte[] digestValue;
			String newDigest = null;
			// Hex-encodes the digest, two lowercase characters per byte; a 16-byte MD5 gives a
			// 32-character string compared with the part's stored checksum.
			digestValue = digest.digest();
			digest.reset();
			StringBuilder builder = new StringBuilder(2 * digestValue.length);
			Formatter formatter = new Formatter(builder);
			for (byte b : digestValue) {
				formatter.format("%02x", b);
			}
			newDigest = builder.toString();
			formatter.close();
			// Staged folios skip the checksum comparison, and their temp file is kept even if it
			// would not match.
			if (!_part.getFolio().isStage()) {
				if (!newDigest.equals(_part.getMd5())) {
					try {
						// A bad file is deleted so the next attempt downloads from offset 0
						// instead of resuming from a corrupt prefix.
						_part.getTempFile(_key).delete();
					} catch (IOException e) {
					}
					_navigationController.gotoLibrary();
					throw new PartDownloadException(PartDownloadException.INVALID_MD5, "MD5 check failed for " + _part.getId());
				}
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			// this is to compensate for the fact that the progress isn't necessarily at 100 when finished - resuming past of download before validation.
			if (getProgress()._bytesValidated < getProgress()._totalBytes) {
				Progress update = getProgress().cloneForUpdate(null, getProgress()._totalBytes, null);
				updateProgress(update);
			}
		}
	}

	/**
	 * Extract the downloaded temp file into the part's root.
	 * @throws PartDownloadException
	 * @throws InterruptedException
	 */
	private void extract() throws PartDownloadException, InterruptedException {
		OutputStream outputStream = null;
		ZipInputStream zipInputStream = null;
		StreamFactory.MonitoredInputStream monitor = null;
		try {
			try {
				monitor = _streamFactory.createMonitoredFileInputStream(_part.getTempFile(_key), BUFFER_SIZE);
				zipInputStream = _streamFactory.createZipInputStream(monitor);
				byte[] data = new byte[BUFFER_SIZE];

				ZipEntry zipEntry;
				while ((zipEntry = zipInputStream.getNextEntry()) != null) {
					String path = zipEntry.getName();
					boolean isManifestFile = path.equalsIgnoreCase("Folio.xml");
					File file = _fileUtils.createFile(_part.getRoot().getAbsolutePath() + File.separator + path);

					// refuse entries that would end up outside the part's root
					String rootPath = _part.getRoot().getCanonicalPath();
					String filePath = file.getCanonicalPath();
					if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
						throw new PartDownloadException(PartDownloadException.EXTRACTION_EXCEPTION, "There was a problem extracting " + _part);
					}

					if (!zipEntry.isDirectory()) {
						// if extracting a file, create all the directories
						// necessary first. If we are extracting a directory,
						// the else branch below will handle the creation.

						// check if any of the structure already exists
						file.getParentFile().mkdirs();

						// Deleting first makes sure the entry replaces any file left over from an
						// earlier extraction.
						file.delete();
						try {
							outputStream = _streamFactory.createFileOutputStream(file, false, BUFFER_SIZE);
						} catch (IOException e) {
							throw new PartDownloadException(PartDownloadException.SD_FILESYSTEM_ERROR, "Problem writing " + _part + " to SD storage location.", e);
						}

						int readCount;
						while ((readCount = zipInputStream.read(data)) != -1) {
							try {
								outputStream.write(data, 0, readCount);
							} catch (IOException e) {
								throw new PartDownloadException(PartDownloadException.SD_FILESYSTEM_ERROR, "There was a problem writing " + _part + " to SD storage.", e);
							}
							checkForInterruption();
						}
						// The manifest must be closed and flushed before post-processing reads it
						// back from disk.
						if (isManifestFile) {
							try {
								outputStream.close();
								outputStream = null;
							} catch (IOException e) {
							}
							_articleCacheUtilities.postProcessManifestFile(file, _part.getRoot(), _part.getFolio().isRightBinding());
						}
						if (outputStream != null) {
							outputStream.close();
						}
					} // if
					else if (!file.exists()) {
						file.mkdirs();
					}
					zipInputStream.closeEntry();
				} // while
				zipInputStream.close();
				zipInputStream = null;
				monitor.close();
				monitor = null;
			} catch (ZipException e) {
				throw new PartDownloadException(PartDownloadException.EXTRACTION_EXCEPTION, "There was a problem extracting " + _part, e);
			} catch (IOException e) {
				throw new PartDownloadException(PartDownloadException.SD_FILESYSTEM_ERROR, "There was a problem extracting " + _part, e);
			}
		} finally {
			// If any exceptions were thrown, cleanup opened streams
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (IOException e) {
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
			if (monitor != null) {
				try {
					monitor.close();
				} catch (IOException e) {
				}
			}
			// this is to compensate for the fact that the progress isn't necessarily at 100 when finished - resuming past of download before validation.
			if (getProgress()._bytesExtracted < getProgress()._totalBytes) {
				Progress update = getProgress().cloneForUpdate(null, null, getProgress()._totalBytes);
				updateProgress(update);
			}
		}
	}

	// Helper method
	private void deleteTempFiles() {
		try {
			_part.getTempFile(_key).delete();
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, e);
		}
	}

	/** init or replace progress with a basic init **/
	private void resetProgress() {
		File temp = null;
		try {
			temp = _part.getTempFile(_key);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, "There was a problem reading the temp progress file for this foliodownload: [%s]", this, e);
		}
		Progress update = null;
		// If the temp file path cannot be resolved, no progress is set and getProgress returns
		// null.
		if (temp != null) {
			update = new Progress(_part);
			update._bytesDownloaded = temp.length();
			update._bytesValidated = 0;
			update._bytesExtracted = 0;
			setProgress(update);
		}
	}

	/**
	 * Contains progress info for this operation.
	 */
	public static class Progress {
		protected long _bytesDownloaded = 0, _bytesValidated = 0, _bytesExtracted = 0, _totalBytes;
		protected Content< ?> _content;

		public Progress(Content< ?> parentContent) {
			_totalBytes = parentContent.getDownloadSize();
			_content = parentContent;
		}

		protected Progress(long totalBytes, Content< ?> parentContent) {
			_totalBytes = totalBytes;
			_content = parentContent;
		}

		public Content< ?> getContent() {
			return _content;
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

		/**
		 * Clone this object while replacing progress amounts; a null amount keeps the current value.
		 */
		public Progress cloneForUpdate(Long numBytesDownloaded, Long numBytesValidated, Long numBytesExtracted) {
			Progress newProgress = new Progress(_totalBytes, _content);
			newProgress._bytesDownloaded = (numBytesDownloaded != null) ? numBytesDownloaded : _bytesDownloaded;
			newProgress._bytesValidated = (numBytesValidated != null) ? numBytesValidated : _bytesValidated;
			newProgress._bytesExtracted = (numBytesExtracted != null) ? numBytesExtracted : _bytesExtracted;
			return newProgress;
		}

		@Override
		public Progress clone() {
			Progress newProgress = new Progress(_content);
			newProgress._bytesDownloaded = _bytesDownloaded;
			newProgress._bytesValidated = _bytesValidated;
			newProgress._bytesExtracted = _bytesExtracted;
			return newProgress;
		}
	}
}
