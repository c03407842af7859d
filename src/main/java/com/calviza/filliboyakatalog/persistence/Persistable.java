package com.calviza.filliboyakatalog.persistence;

import java.sql.SQLException;

/**
 * An object that writes itself to, and removes itself from, the application database.
 */
public interface Persistable {

    /**
     * Writes the object's row if it has changed since it was last written.
     */
    void persist() throws SQLException;

    /**
     * Deletes the object's row; afterwards persist() writes nothing.
     */
    void unpersist() throws SQLException;
}
