/*
 * Checked exception that readArticleFolioXml throws. Its cause is the IOException or
 * XmlPullParserException that stopped the parse.
 */
package com.calviza.filliboyakatalog.foliomodel.parser;

/**
 * Thrown when an article's Folio.xml cannot be read into a descriptor.
 */
public class FolioReaderException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FolioReaderException(String message)
    {
        super(message);
    }

    public FolioReaderException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
