package com.calviza.filliboyakatalog.utils;

/**
 * This class represents a key to gain access to change data of distinct types.
 */
public class ModificationKey{
}
