package com.tibco.ep.dtm.store.file.derby;

import com.kabira.platform.LockMode;
import com.kabira.store.Record;
import com.tibco.ep.dtm.store.file.ConnectionManager;
import com.tibco.ep.dtm.store.file.PersistenceAdapter;
import com.tibco.ep.dtm.store.file.PersistenceAdapterManager;
import com.tibco.ep.dtm.store.file.SecondaryStoreException;
import com.tibco.ep.dtm.store.file.meta.JDBCRecordMeta;
import com.tibco.ep.dtm.store.file.meta.RecordMeta;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @param <T> The type of objects to be queried
 */
public class RecordNotifier<T> extends Record<T> {

    private static final Logger LOG = LoggerFactory.getLogger(RecordNotifier.class);
    /**
     * Notifications for this class name are handled by every notifier, in addition to its own type
     * name.
     */
    static final String QUERYTABLE_MANAGEDOBJECT_TYPE = "com.kabira.platform.ManagedObject";

    /**
     * The notifiers by type name. A later notifier for a type replaces the earlier one.
     */
    private static final Map<String, RecordNotifier<?>> NOTIFIERS = new HashMap<>();

    private final String typeName;
    private final String insertSQL;
    private final String deleteSQL;
    private final String updateSQL;
    private final String settingsId;
    private final boolean mutable;

    /**
     * This compares the exact runtime class name, so a subclass instance is rejected unless
     * typeName names that subclass.
     */
    boolean handleNotification(T object) {
        final String objectClassName = object.getClass().getName();
        return (objectClassName.equals(QUERYTABLE_MANAGEDOBJECT_TYPE)||typeName.equals(objectClassName));
    }
    /**
     * Constructor
     * @param meta Meta data for record
     * @param settingsId settingsId identifying configured DB connection
     */
    public RecordNotifier(RecordMeta meta, String settingsId) {
        super(meta.getTypeName());

        this.settingsId = settingsId;

        // Types without updatable fields are immutable
        assert meta.getFieldsForUpdate() != null;
        // An empty update field list makes the type immutable, and both modify paths then return
        // without running SQL.
        mutable = meta.getFieldsForUpdate().length !=0;

        PersistenceAdapter adapter = PersistenceAdapterManager.getAdapter(settingsId);
        assert adapter != null : "null adapter for " + settingsId;

        typeName = meta.getTypeName();
        // All three statements are built once here and reused on every notification.
        insertSQL = adapter.getSQLHelper().generateRecordInsertSQL(meta);
        deleteSQL = adapter.getSQLHelper().generateRecordDeleteSQL(meta);
        updateSQL = adapter.getSQLHelper().generateRecordUpdateSQL(meta);
        NOTIFIERS.put(typeName, this);

        LOG.trace("RecordNotifier(Class<T> type) type = {}", typeName);
    }

    /**
     * Returns the notifier of the type, or null when none was built.
     */
    @SuppressWarnings("unchecked")
    public static <T> RecordNotifier<T> getNotifier(String typeName) {
        return (RecordNotifier<T>) NOTIFIERS.get(typeName);
    }

    /**
     * Handle a created record notification.
     * @param object contains the record that has been created.
     */
    @Override
    public void created(final T object) {
        if (!handleNotification(object)) {
            LOG.trace("created(T object) for type {} rejected type {} for object {} ", typeName, object.getClass().getName(), object);
            return;
        }
        LOG.trace("created(T object) type = {} object = {}", typeName, object);

        // Get a connection and execute the query.
        PersistenceAdapter adapter = PersistenceAdapterManager.getAdapter(settingsId);
        assert adapter != null : "null adapter for " + settingsId;
        JDBCRecordMeta record = (JDBCRecordMeta) adapter.getMetaContainer().getRecordMeta(typeName);
        // Row operations take the table lock in read mode, so they can run together but wait while
        // an extent or non-unique query holds it in write mode.
        record.lockTable(LockMode.READLOCK);

        Connection connection = ConnectionManager.getConnection(settingsId);
        assert connection != null;

        try (final PreparedStatement statement = connection.prepareStatement(insertSQL)) {
            LOG.trace(insertSQL);
            // This gets called by Store API inside a transaction
            record.setStatementParametersCreate(statement, object);
            statement.executeUpdate();

        } catch (final SQLException | IllegalArgumentException | IllegalAccessException | IOException e) {
            throw new SecondaryStoreException(e.getMessage(), e);
        }
        // This is reached only after the insert succeeded, because any failure above throws first.
        ConnectionManager.createObject(typeName, object);
    }

    /**
     * Handle a deleted record notification
     * @param object contains the record that has been deleted.
     */
    @Override
    public void deleted(T object) {
        if (!handleNotification(object)) {
            LOG.trace("deleted(T object) for type {} rejected type {} for object {} ", typeName, object.getClass().getName(), object);
            return;
        }
        LOG.trace("deleted(T object) type = {} object ={}", typeName, object);
        PersistenceAdapter adapter = PersistenceAdapterManager.getAdapter(settingsId);
        assert adapter != null : "null adapter for " + settingsId;
        JDBCRecordMeta meta = (JDBCRecordMeta) adapter.getMetaContainer().getRecordMeta(typeName);
        assert meta != null;
        // In the case of an extent lock is READLOCK as read/write access is managed
        // by Store locking
        meta.lockTable(LockMode.READLOCK);
        Connection connection = ConnectionManager.getConnection(settingsId);
        assert connection != null;

        try (final PreparedStatement statement = connection.prepareStatement(deleteSQL)) {
            LOG.trace(deleteSQL);
            // This gets called by Store API inside a transaction
            meta.setStatementParametersDelete(statement, object);
            statement.executeUpdate();

        } catch (final SQLException | IllegalArgumentException | IllegalAccessException | IOException e) {
            // Throw a runtime exception. We don't know
            // what else to do in this case.
            throw new SecondaryStoreException("Exception encountered while trying to delete: " + object, e);
        }

    }

    /**
     * Handle a modified record notification.
     * @param object contains the record that has been modified.
     */
    @Override
    public void modified(T object) {
        if (!handleNotification(object)) {
            LOG.trace("modified(T object) for type {} rejected type {} for object {} ", typeName, object.getClass().getName(), object);
            return;
        }
        // The type filter is applied before the immutability check.
        if (!mutable) {
            LOG.trace("modified(T object) for type {} rejected type {} for object {} because it is immutable", typeName, object.getClass().getName(), object);
            return;
        }

        LOG.trace("modified(T object) type = {} object ={}", typeName, object);

        // Get a connection and execute the query.
        PersistenceAdapter adapter = PersistenceAdapterManager.getAdapter(settingsId);
        assert adapter != null : "null adapter for " + settingsId;

        JDBCRecordMeta record = (JDBCRecordMeta) adapter.getMetaContainer().getRecordMeta(typeName);
        assert record != null;

        // In the case of an extent lock is READLOCK as read/write access is managed
        // by Store locking
        record.lockTable(LockMode.READLOCK);

        Connection connection = ConnectionManager.getConnection(settingsId);
        assert connection != null;

        try (final PreparedStatement statement = connection.prepareStatement(updateSQL)) {
            LOG.trace(updateSQL);
            record.setStatementParametersUpdate(statement, object);
            statement.executeUpdate();

        } catch (final SQLException | IllegalArgumentException | IllegalAccessException | IOException e) {
            // Throw a runtime exception. We don't know
            // what else to do in this case.
            throw new SecondaryStoreException("Exception encountered while trying to modify " + object, e);
        }
    }

    /**
     * Handle a modified record notification.
     * @param objectReference The object reference
     */
    public void modifiedWithObjectReference(byte[] objectReference) {
        // Unlike modified, no type check is made here, so the reference must be to an object of
        // typeName.
        if (!mutable) {
            LOG.trace("modified(byte[]) for type {} rejected object because it is immutable", typeName);
            return;
        }

        // Get a connection and execute the query.
        PersistenceAdapter adapter = PersistenceAdapterManager.getAdapter(settingsId);
        assert adapter != null : "null adapter for " + settingsId;

        JDBCRecordMeta record = (JDBCRecordMeta) adapter.getMetaContainer().getRecordMeta(typeName);
        assert record != null;

        // In the case of an extent lock is READLOCK as read/write access is managed
        // by Store locking
        record.lockTable(LockMode.READLOCK);

        Connection connection = ConnectionManager.getConnection(settingsId);
        assert connection != null;

        try (final PreparedStatement statement = connection.prepareStatement(updateSQL)) {
            LOG.trace(updateSQL);
            // The update parameters are read from the object reference rather than from a typed
            // object.
            record.setStatementParametersUpdate(statement, objectReference);
            statement.executeUpdate();

        } catch (final SQLException | IllegalArgumentException | IllegalAccessException | IOException e) {
            // Throw a runtime exception. We don't know
            // what else to do in this case.
            throw new SecondaryStoreException("Exception encountered while trying to modify object of type " + typeName,
                    e);
        }
    }

}
