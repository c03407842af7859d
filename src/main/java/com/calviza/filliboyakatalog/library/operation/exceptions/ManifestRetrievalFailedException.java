/*
 * A metadata retrieval failure for manifests. The no-argument form uses the inherited
 * UNKNOWN_ERROR code (42).
 */
package com.calviza.filliboyakatalog.library.operation.exceptions;

public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException {

	private static final long serialVersionUID = 1L;
	
	public ManifestRetrievalFailedException(int errorCode) {
		super(errorCode);
	}
	
	public ManifestRetrievalFailedException() {
		this(UNKNOWN_ERROR);
	}

}
