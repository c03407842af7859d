/*
 * Custom ORMLite persister that stores a FolioPart reference as a string column holding its
 * localStorageId and resolves it back on read. On write, javaToSqlArg turns the object into that
 * id. On read, resultToSqlArg pulls the raw string and sqlArgToJava looks it up first through the
 * Article DAO, then through the OtherFolioPart DAO. Reading throws an SQLException if neither
 * table has the id.
 */
package com.calviza.filliboyakatalog.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.FolioPart;
import com.calviza.filliboyakatalog.model.OtherFolioPart;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class FolioPartType extends BaseDataType {
	private static final FolioPartType _singleton = new FolioPartType();
	private static final String[] _associatedClassNames = { FolioPart.class.getName() };
	
	@SuppressWarnings("unused")
	private FolioPartType() {
		super(SqlType.STRING, new Class[] { });
	}
	
	@SuppressWarnings("unused")
	protected FolioPartType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}
	
	public static FolioPartType getSingleton() {
		return _singleton;
	}
	
	@Override
	public  String[] getAssociatedClassNames() {
		return _associatedClassNames;
	}
	
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		String id = (String) sqlArg;
		// Article is queried first, so an id present in both tables resolves to the Article row.
		FolioPart fp = Article.getDao().queryForId(id);
		if(fp == null){
			fp = OtherFolioPart.getDao().queryForId(id);
			if(fp == null)
				throw new SQLException("Could not find FolioPart for id: " + id);
		}
		
		return fp;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		try {
			FolioPart fp = (FolioPart) javaObject;
			// A null FolioPart is stored as a NULL column. Any other object that is not a
			// FolioPart fails the cast and is rethrown as an SQLException.
			return fp == null ? null : fp.getLocalStorageId();
		} catch (Exception e) {
			throw SqlExceptionUtil.create("Could not serialize FolioPart: " + javaObject, e);
		}	
	}

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		// Fields using this persister cannot declare a default value in their column annotation.
		throw new SQLException("Default values for FolioPart types are not supported");
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		return results.getString(columnPos);
	}
	
	@Override
	public boolean isValidForField(Field field) {
		return FolioPart.class.isAssignableFrom(field.getType());
	}
	
	@Override
	public boolean isComparable() {
		return true;
	}
	
	@Override
	public boolean isAppropriateId() {
		// Returning false means a FolioPart column cannot serve as the table's id field.
		return false;
	}
	
	@Override
	public Class<?> getPrimaryClass() {
		return FolioPart.class;
	}
}
