/*
 * Checked exception that wraps either an underlying cause or a plain message.
 */
package com.calviza.filliboyakatalog.configuration.exceptions;

public class ConfigParserException extends Exception {

  private static final long serialVersionUID = 1L;

  public ConfigParserException(Throwable e) {
    super(e);
  }

  public ConfigParserException(String string) {
    super(string);
  }
}
