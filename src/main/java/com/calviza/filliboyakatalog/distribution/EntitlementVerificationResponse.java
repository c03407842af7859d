/*
 * Mutable holder that pairs a download-complete nonce with a folio descriptor through public
 * fields.
 */
package com.calviza.filliboyakatalog.distribution;

import com.calviza.filliboyakatalog.model.vo.FolioDescriptor;

public class EntitlementVerificationResponse {

    public String           downloadCompleteNonce;
    public FolioDescriptor  folioDescriptor;
    
}
