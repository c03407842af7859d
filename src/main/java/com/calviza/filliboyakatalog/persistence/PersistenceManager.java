/*
 * Hands out ORMLite DAOs from the injected open helper, and gives each one the same injected
 * object cache before returning it. Both fields are filled by injection after the empty
 * constructor runs, so createDao works only on an instance that the graph built.
 */
package com.calviza.filliboyakatalog.persistence;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the DAOs of the stored model and operation classes over the application database. Every
 * DAO shares the one ModelObjectCache, so a row is one object throughout the application.
 */
@Singleton
public class PersistenceManager
{
    @Inject
    ApplicationOpenHelper _openHelper;

    @Inject
    ModelObjectCache _objectCache;

    @Inject
    public PersistenceManager()
    {
    }

    /**
     * @return the DAO for clazz, which must be an ORMLite-annotated class with an id field
     */
    public <D extends Dao<T, ?>, T> D createDao(Class<T> clazz) throws SQLException
    {
        D dao = _openHelper.<D, T>getDao(clazz);
        dao.setObjectCache(_objectCache);
        return dao;
    }
}
