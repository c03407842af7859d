/*
 * Each orientation constant carries a fixed lower-case word, kept in a field and returned by
 * toString.
 */
package com.calviza.filliboyakatalog.model;

/**
 * The orientation that a folio or its cover is shown in. toString gives the lower-case word that
 * the distribution server takes in a library preview path (/libraryPreview/{orientation}/...).
 */
public enum Orientation {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape");
    private String _name;
    private Orientation(String name){
        _name = name;
    }
    /**
     * Returns the stored word, not the constant's name, so PORTRAIT prints as portrait.
     */
    @Override
    public String toString(){
        return _name;
    }
}
