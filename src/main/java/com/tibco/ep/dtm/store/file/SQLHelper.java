package com.tibco.ep.dtm.store.file;

import com.tibco.ep.dtm.store.file.meta.JDBCRecordMeta;
import com.tibco.ep.dtm.store.file.meta.RecordFieldMeta;
import com.tibco.ep.dtm.store.file.meta.RecordKeyMeta;
import com.tibco.ep.dtm.store.file.meta.RecordMeta;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds DDL and DML text from record metadata, and subclasses supply the column type mapping.
 * Table, column and key aliases are appended exactly as given, with no quoting.
 */
public abstract class SQLHelper {
	static final Logger LOG = LoggerFactory.getLogger(SQLHelper.class);

	protected final PersistenceAdapter adapter;

	protected SQLHelper(final PersistenceAdapter adapter) {
		this.adapter = adapter;

	}

	public abstract String getSQLTypeString(RecordFieldMeta fieldMeta);

	/**
	 * Compares the metadata type with the SQL type.
	 *
	 * @param fieldMeta
	 * @param sqlType
	 * @param sqlSize
	 *
	 * @return true if compatible otherwise false
	 */
	public abstract boolean compareSqlType(RecordFieldMeta fieldMeta, int sqlType, long sqlSize);

	/**
	 * Builds the SQL to drop a table from the meta data.
	 *
	 * @param recordMeta
	 *
	 * @return
	 */
	public String generateDropTable(final RecordMeta recordMeta) {

		StringBuilder sql = new StringBuilder();
		sql.append("DROP TABLE ").append(recordMeta.getAlias()).append('\n');
		return sql.toString();
	}

	/**
	 * Builds the SQL to create the table from the meta data.
	 *
	 * @param recordMeta
	 *
	 * @return
	 */
	private String generateCreateTable(final RecordMeta recordMeta) {

		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(recordMeta.getAlias()).append('\n');
		sql.append("(\n");
		for (RecordFieldMeta fieldMeta : recordMeta.getFields()) {

			sql.append('\t').append(fieldMeta.getAlias()).append(' ').append(getSQLTypeString(fieldMeta));
			// unique key fields and non-object fields are not null
			if (recordMeta.isUniqueKeyField(fieldMeta) || !fieldMeta.getFieldType().isObject()) {
				sql.append(" NOT NULL");
			}

			// Null-indicator columns may hold only -1 or 0. The constraint is named after the
			// column, so "X" gets "X_CK".
			if (fieldMeta.isNullIndicatorField()) {
				sql.append(" CONSTRAINT ").append(fieldMeta.getAlias() + "_CK");
				sql.append(" CHECK (").append(fieldMeta.getAlias()).append(" IN (");

				sql.append(RecordFieldMeta.NULL_INDICATOR).append(",");
				sql.append(RecordFieldMeta.NOT_NULL_INDICATOR).append("))");
			}
			// Every column line ends with a comma because the PRIMARY KEY constraint always
			// follows.
			sql.append(",\n");
		}

		// the primary key is mandatory
		RecordKeyMeta primaryKey = recordMeta.getIdentityKey();
		// With assertions disabled, a missing identity key fails below with a
		// NullPointerException.
		assert primaryKey != null;
		sql.append("\tCONSTRAINT ").append(primaryKey.getAlias()).append(" PRIMARY KEY ").append('\n');
		sql.append("\t( \n");
		RecordFieldMeta[] keyFields = primaryKey.getFields();
		for (int k = 0; k < keyFields.length; k++) {
			RecordFieldMeta fieldMeta = keyFields[k];
			sql.append('\t').append('\t').append(fieldMeta.getAlias());
			if (k < keyFields.length - 1) {
				sql.append(',');
			}
			sql.append('\n');
		}
		sql.append("\t)");
		List<RecordKeyMeta> alternateKeys = recordMeta.getUniqueSecondaryKeys();
		// The comma is added only when UNIQUE constraints follow. A trailing comma before ")" is
		// invalid SQL.
		if (!alternateKeys.isEmpty()) {
			sql.append(',');
		}
		sql.append("\n");
		for (int altKeyIndex = 0; altKeyIndex < alternateKeys.size(); altKeyIndex++) {
			RecordKeyMeta alternateKey = alternateKeys.get(altKeyIndex);
			sql.append("\tCONSTRAINT ").append(alternateKey.getAlias()).append(" UNIQUE ").append('\n');
			sql.append("\t( \n");
			keyFields = alternateKey.getFields();
			for (int keyFieldIndex = 0; keyFieldIndex < keyFields.length; keyFieldIndex++) {
				RecordFieldMeta fieldMeta = keyFields[keyFieldIndex];
				sql.append('\t').append('\t').append(fieldMeta.getAlias());
				if (keyFieldIndex < keyFields.length - 1) {
					sql.append(',');
				}
				sql.append('\n');
			}
			sql.append("\t)");
			// Commas go between UNIQUE constraints but not after the last one.
			if (altKeyIndex < alternateKeys.size() - 1) {
				sql.append(',');
			}
			sql.append("\n");
		}
		sql.append(")\n");
		return sql.toString();
	}

	/**
	 * Builds the SQL to create the table and its secondary index(es) from the meta
	 * data.
	 *
	 * @param record
	 *
	 * @return collection of table create statements (not preceded with a
	 *         terminator!)
	 */
	public List<String> generateCreateTableStatements(final RecordMeta record) {
		StringBuilder sql = new StringBuilder();
		List<String> results = new ArrayList<>();

		// The table statement comes first because each CREATE INDEX below names the table.
		results.add(generateCreateTable(record));

		// Each secondary key becomes its own CREATE INDEX statement in the returned list.
		for (RecordKeyMeta indexKey : record.getSecondaryKeys()) {
			sql.append("CREATE INDEX ").append(indexKey.getAlias()).append(" ON ").append(record.getAlias())
					.append('\n');
			sql.append("( \n");
			RecordFieldMeta[] keyFields = indexKey.getFields();
			for (int k = 0; k < keyFields.length; k++) {
				RecordFieldMeta fieldMeta = keyFields[k];
				sql.append('\t').append('\t').append(fieldMeta.getAlias());
				if (k < keyFields.length - 1) {
					sql.append(',');
				}
				sql.append('\n');
			}
			sql.append(")\n");

			results.add(sql.toString());
			// Clearing the builder keeps each list entry to exactly one statement.
			sql.setLength(0);
		}

		return results;
	}

	/**
	 * Builds an SQL insert statement in which the values are substituted in a
	 * separately built prepared statement. All insert attributes are assumed mising
	 *
	 * @param record
	 *
	 * @return
	 */
	public String generateRecordInsertSQL(final RecordMeta record) {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(record.getAlias()).append('\n');
		sql.append("(\n");
		RecordFieldMeta[] fields = record.getFields();
		for (int f = 0; f < fields.length; f++) {
			assert fields[f] != null;
			RecordFieldMeta fieldMeta = fields[f];
			sql.append('\t').append(fieldMeta.getAlias());
			if (f != fields.length - 1) {
				sql.append(',');
			}
			sql.append('\n');
		}
		sql.append(")\n");
		sql.append("VALUES\n");
		sql.append("(\n");
		// There is one placeholder per column, in getFields order, so bind position n belongs to
		// the nth field.
		for (int f = 0; f < fields.length; f++) {
			sql.append("\t?");
			if (f != fields.length - 1) {
				sql.append(',');
			}
			sql.append('\n');
		}
		sql.append(")\n");
		return sql.toString();
	}

	/**
	 * Builds an SQL update statement in which the values are substituted in a
	 * separately built prepared statement. All update attributes are assumed to be
	 * mising
	 *
	 * @param record
	 *
	 * @return
	 */
	public String generateRecordUpdateSQL(final RecordMeta record) {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(record.getAlias()).append('\n');
		sql.append("SET\n");
		RecordFieldMeta[] fields = record.getFieldsForUpdate();
		// Parameters bind SET fields first, then key fields. With 3 update fields and 2 key
		// fields, positions 1-3 are values and 4-5 are the key.
		for (int f = 0; f < fields.length; f++) {
			assert fields[f] != null;
			sql.append('\t').append(fields[f].getAlias()).append(" = ? ");
			if (f != fields.length - 1) {
				sql.append(',');
			}
			sql.append('\n');
		}
		sql.append("\n");
		RecordKeyMeta primaryKey = record.getIdentityKey();
		RecordFieldMeta[] keyFields = primaryKey.getFields();
		sql.append("WHERE\n");
		for (int f = 0; f < keyFields.length; f++) {
			sql.append('\t');
			if (f != 0) {
				sql.append("AND ");
			}
			sql.append(keyFields[f].getAlias()).append(" = ? \n");
		}
		return sql.toString();
	}

	/**
	 * Builds an SQL delete statement in which the key values are substituted in a
	 * separately built prepared statement.
	 *
	 * @param record
	 *
	 * @return
	 */
	public String generateRecordDeleteSQL(final RecordMeta record) {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(record.getAlias()).append('\n');
		sql.append("WHERE\n");
		RecordKeyMeta primaryKey = record.getIdentityKey();
		// The message names the record type, but it is only checked when assertions are enabled.
		assert primaryKey != null : record.getTypeName() + " had no primary key";
		RecordFieldMeta[] keyFields = primaryKey.getFields();
		for (int f = 0; f < keyFields.length; f++) {
			sql.append('\t');
			if (f != 0) {
				sql.append("AND ");
			}
			sql.append(keyFields[f].getAlias()).append(" = ? \n");
		}
		return sql.toString();
	}

	/**
	 * returns a SQL statement to load all records from a table.
	 *
	 * @param record the record meta data.
	 *
	 * @return the SQL.
	 */
	public String generateExtentSQL(final RecordMeta record) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT \n");
		RecordFieldMeta[] fields = record.getFields();
		for (int f = 0; f < fields.length; f++) {
			assert fields[f] != null;
			sql.append('\t').append(fields[f].getAlias());
			if (f != fields.length - 1) {
				sql.append(',');
			}
			sql.append('\n');
		}
		sql.append("FROM ").append(record.getAlias()).append('\n');
		return sql.toString();
	}

	/**
	 * Builds an SQL select statement in which the key values are substituted in a
	 * separately built prepared statement.
	 *
	 * @param meta
	 * @param keyName
	 *
	 * @return
	 */
	public String generateSQLSelectByKey(final JDBCRecordMeta meta, final String keyName) {
		// The extent SQL already ends with the FROM line, so WHERE can be appended directly.
		StringBuilder sql = new StringBuilder(generateExtentSQL(meta));
		sql.append("WHERE\n");
		RecordKeyMeta key = meta.getKeyByName(keyName);
		RecordFieldMeta[] keyFields = key.getFields();
		for (int f = 0; f < keyFields.length; f++) {
			sql.append('\t');
			if (f != 0) {
				sql.append("AND ");
			}
			sql.append(keyFields[f].getAlias()).append(" = ? \n");
		}
		return sql.toString();
	}

	/**
	 * Prefixes DTMFS_ when the first char is not a letter, and turns every char other than a
	 * letter, digit or underscore into '_'. For example "2nd-name" becomes "DTMFS_2nd_name".
	 * Different inputs can collide: "a-b" and "a.b" both become "a_b".
	 */
	public static String getSQLSafeName(final String columnName) {

		// These checks run only with assertions enabled. Otherwise an empty name fails at
		// charAt(0) with StringIndexOutOfBoundsException.
		assert columnName != null;
		assert columnName.length() > 0;

		StringBuilder buf = new StringBuilder();

		if (!Character.isLetter(columnName.charAt(0))) {
			buf.append("DTMFS_");
		}
		for (char ch : columnName.toCharArray()) {
			if (!Character.isLetter(ch) && !Character.isDigit(ch) && ch != '_') {
				buf.append("_");
			}else {
				buf.append(ch);
			}
		}

		LOG.debug("getSQLSafeString: {} --> {}", columnName, buf.toString());

		return buf.toString();
	}

}
