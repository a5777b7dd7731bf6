package com.tibco.ep.dtm.store.file.derby;

import com.kabira.platform.LockMode;
import com.kabira.store.Extent;
import com.tibco.ep.dtm.store.file.ConnectionManager;
import com.tibco.ep.dtm.store.file.PersistenceAdapter;
import com.tibco.ep.dtm.store.file.PersistenceAdapterManager;
import com.tibco.ep.dtm.store.file.SecondaryStoreException;
import com.tibco.ep.dtm.store.file.meta.JDBCRecordMeta;
import com.tibco.ep.dtm.store.file.meta.RecordMeta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @param <T> The type of objects to be queried
 */
public class ExtentNotifier<T> extends Extent<T> {

    private static final Logger LOG = LoggerFactory.getLogger(ExtentNotifier.class);

    private final String typeName;
    private final String selectAllSQL;
    private final String settingsId;

    /**
     * Constructor
     * @param meta Meta data for table
     * @param settingsId settingsId identifying configured DB connection
     */
    ExtentNotifier(RecordMeta meta, String settingsId) {
        // The full-table SQL is built once here. The adapter is looked up again on every extent
        // call instead of being kept.
        super(meta.getTypeName());

        this.settingsId = settingsId;
        PersistenceAdapter adapter = PersistenceAdapterManager.getAdapter(settingsId);
        assert adapter != null : "null adapter for " + settingsId;

        typeName = meta.getTypeName();
        selectAllSQL = adapter.getSQLHelper().generateExtentSQL(meta);

        LOG.trace("ExtentNotifier(Class<T> type) type = {}", typeName);        
    }

    /**
     * Handle extent notification
     * @param extentType Class of objects requested.
     * @param lockMode The lock mode requested for the extent operation.
     */
    @Override
    public void extent(final Class<? extends T> extentType, LockMode lockMode) {
        // Only an extent over this exact type name or over ManagedObject is served. Any other type
        // returns without touching the database.
        if ((!extentType.getName().equals(RecordNotifier.QUERYTABLE_MANAGEDOBJECT_TYPE)) && (!typeName.equals(extentType.getName()))) {
            LOG.trace("extent(Class<? extends T> extentType, LockMode lockMode) type = {} lockmode = {} rejected {}", typeName, lockMode, extentType);
            return;
        }

        LOG.trace("extent(Class<? extends T> extentType, LockMode lockMode) type = {} extentType = {}, lockmode = {}", typeName, extentType.getName(), lockMode);
        PersistenceAdapter adapter = PersistenceAdapterManager.getAdapter(settingsId);
        assert adapter != null : "null adapter for " + settingsId;
        JDBCRecordMeta record = (JDBCRecordMeta) adapter.getMetaContainer().getRecordMeta(typeName);
        assert record != null;
        // The table lock is taken in write mode whatever lockMode asks for, so the load excludes
        // the row-level notifiers, which take it in read mode.
        record.lockTable(LockMode.WRITELOCK);

        Connection connection = ConnectionManager.getConnection(settingsId);
        assert connection != null;

        // Statement and result set are closed on every path, and a SQLException surfaces as the
        // unchecked SecondaryStoreException.
        try (final PreparedStatement statement = connection.prepareStatement(selectAllSQL)) {
            LOG.trace(selectAllSQL);
            try (final ResultSet resultSet = statement.executeQuery()) {
                // This gets called by Store API inside a transaction
                record.buildRecordsFromResultSet(resultSet, lockMode);
            }

        } catch (final SQLException e) {
            // Throw a runtime exception. We don't know
            // what else to do in this case.
            throw new SecondaryStoreException("Exception encountered while trying to extent query for " + extentType, e);
        }
    }

}
