/*
 * Contract each store adapter meets: it builds record, extent and query notifiers from record
 * metadata, prepares and verifies storage, runs startup and shutdown, and reports its
 * AdapterState. It also supplies SQL connections, SQL helpers and metadata.
 */
package com.tibco.ep.dtm.store.file;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.store.Extent;
import com.kabira.store.Query;
import com.kabira.store.Record;
import com.tibco.ep.dtm.store.file.meta.MetaContainer;
import com.tibco.ep.dtm.store.file.meta.RecordMeta;

public interface PersistenceAdapter {
	
	public <T> Record<T> createRecordNotifier(RecordMeta recordMeta);
	
    public <T> Extent<T> createExtentNotifer(RecordMeta recordMeta);
    
    public <T> Query<T> createQueryNotifier(RecordMeta recordMeta, String queryName);

    public void prepareStorage(RecordMeta recordMeta);

    void verifyStorage() throws ConfigurationException;
    
    public void shutdown();    
    
	public void startup();
	
	public AdapterState getAdapterState();
	
	/**
	 * The bootstrap connection is requested separately from the connections made on demand by
	 * makeNewConnection.
	 */
	public SqlConnection createFirstConnection();
	public SqlConnection makeNewConnection();
	
	public SQLHelper getSQLHelper();

	MetaContainer getMetaContainer();
}
