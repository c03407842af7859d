/*
 * Custom ORMLite persister that stores a reference to an Operation as its id string and resolves
 * it on read by searching four operation DAOs in turn. Writes keep an id only for operations that
 * are Persistable; any other operation is stored as NULL. Reads return null when no DAO knows the
 * id, whereas FolioPartType throws in that case. The shared instance comes from getSingleton, and
 * isValidForField accepts any field whose type is Operation or a subtype.
 */
package com.calviza.filliboyakatalog.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.calviza.filliboyakatalog.library.operation.FolioDownload;
import com.calviza.filliboyakatalog.library.operation.FolioUpdate;
import com.calviza.filliboyakatalog.library.operation.SectionDownload;
import com.calviza.filliboyakatalog.library.operation.SectionUpdate;
import com.calviza.filliboyakatalog.persistence.Persistable;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class OperationType extends BaseDataType {
	private static final OperationType _singleton = new OperationType();
	private static final String[] _associatedClassNames = { Operation.class.getName() };
	
	@SuppressWarnings("unused")
	private OperationType() {
		super(SqlType.STRING, new Class[] { });
	}
	
	@SuppressWarnings("unused")
	protected OperationType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}
	
	public static OperationType getSingleton() {
		return _singleton;
	}
	
	@Override
	public  String[] getAssociatedClassNames() {
		return _associatedClassNames;
	}
	
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		String id = (String) sqlArg;
		
		// The lookups run in the order SectionDownload, SectionUpdate, FolioDownload, FolioUpdate,
		// and the first match wins. For example, an id stored only as a FolioUpdate costs four
		// queries.
		Operation op = SectionDownload.getDao().queryForId(id);
		if (op == null) {
			op = SectionUpdate.getDao().queryForId(id);
			if (op == null) {
				op = FolioDownload.getDao().queryForId(id);
				if (op == null) {
					op = FolioUpdate.getDao().queryForId(id);
					// An id missing from all four tables gives the field a null value instead of
					// raising an error.
					if (op == null)
						return null;
				}
			}
		}
		
		return op;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		try {
			Operation op = (Operation) javaObject;
			// instanceof is false for null, so both null and non-Persistable operations become
			// NULL and come back as null after a reload.
			return op instanceof Persistable ? op.getId() : null;
		} catch (Exception e) {
			throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e);
		}	
	}

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		throw new SQLException("Default values for Operation types are not supported");
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		return results.getString(columnPos);
	}
	
	@Override
	public boolean isValidForField(Field field) {
		return Operation.class.isAssignableFrom(field.getType());
	}
	
	@Override
	public boolean isComparable() {
		// Returning false means queries cannot compare Operation columns by ordering.
		return false;
	}
	
	@Override
	public boolean isAppropriateId() {
		return false;
	}
	
	@Override
	public Class<?> getPrimaryClass() {
		return Operation.class;
	}
}
