/*
 * Checked exception for distribution parsing failures. Each constructor writes an error log entry
 * under the distribution category, passing the message, the cause or both.
 */
package com.calviza.filliboyakatalog.distribution;

import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;

public class DistributionParserException extends Exception {

    /**
     * generated serialVersionUID
     */
    private static final long serialVersionUID = 3086534210562855238L;

    public DistributionParserException(String detailMessage) {
        super(detailMessage);
        
        // Logging happens during construction, so an instance that is created but never thrown
        // still produces a log entry.
        DpsLog.e(DpsLogCategory.DISTRIBUTION, detailMessage);
    }

    public DistributionParserException(Throwable throwable) {
        super(throwable);
        
        DpsLog.e(DpsLogCategory.DISTRIBUTION, throwable);
    }

    public DistributionParserException(String detailMessage,
                                       Throwable throwable) {
        super(detailMessage, throwable);
        
        DpsLog.e(DpsLogCategory.DISTRIBUTION, detailMessage, throwable);
    }

}
