/*
 * Is the SQLite open helper, constructed with the database name and version. Android calls
 * onCreate when the database does not exist yet and onUpgrade when the stored version is lower
 * than DATABASE_VERSION. onCreate makes one table per listed class, and onUpgrade hands over to
 * the injected UpgradeHelper. That helper is injected after construction, so injection must happen
 * before an older database is first opened.
 */
package com.calviza.filliboyakatalog.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.library.operation.FolioArchive;
import com.calviza.filliboyakatalog.library.operation.FolioDownload;
import com.calviza.filliboyakatalog.library.operation.FolioUpdate;
import com.calviza.filliboyakatalog.library.operation.SectionDownload;
import com.calviza.filliboyakatalog.library.operation.SectionUpdate;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.OtherFolioPart;
import com.calviza.filliboyakatalog.model.Section;
import com.calviza.filliboyakatalog.model.Subscription;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * The application database. Its tables are made from the ORMLite annotations of the stored
 * classes; a database of an older version is migrated by UpgradeHelper. ApplicationModule gets
 * the helper from OpenHelperManager and then injects it.
 */
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper
{
    /**
     * This file name is passed to SQLiteOpenHelper, which keeps the file in the application's
     * database directory.
     */
    private static final String DATABASE_NAME = "filliboyakatalog.db";
    /**
     * Version 2 keys the article and otherfoliopart tables by localStorageId; see UpgradeHelper.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * The classes that have a table.
     */
    private static final Class<?>[] TABLE_CLASSES = {
            Folio.class,
            Section.class,
            Article.class,
            OtherFolioPart.class,
            Subscription.class,
            FolioDownload.class,
            FolioUpdate.class,
            FolioArchive.class,
            SectionDownload.class,
            SectionUpdate.class
    };

    @Inject
    UpgradeHelper _upgradeHelper;

    public ApplicationOpenHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        try
        {
            for (Class<?> tableClass : TABLE_CLASSES)
            {
                // createTableIfNotExists leaves a table that is already present as it is.
                TableUtils.createTableIfNotExists(connectionSource, tableClass);
            }
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to create the database tables");
            // onCreate cannot throw SQLException, so the failure is rethrown unchecked, which
            // aborts opening the database.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        // The stored and current versions are passed through unchanged, for example 1 and 2.
        _upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
    }
}
