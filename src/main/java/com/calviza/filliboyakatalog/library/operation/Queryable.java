package com.calviza.filliboyakatalog.library.operation;

import java.sql.SQLException;

/**
 * Finds a stored object by the id that PersistenceUtils wrote for it.
 */
public interface Queryable<T> {

    /**
     * @return the object stored under id, or null if there is none
     */
    T queryForId(String id) throws SQLException;
}
