/*
 * Lists the marketplaces, plus NONE for no marketplace.
 */
package com.calviza.filliboyakatalog.library.model;

public enum Marketplace {
  AMAZON,
  GOOGLE,
  NONE
}
