/*
 * Registry of persistence adapters keyed by store settings id. A lookup by settings returns the
 * cached adapter, or builds one and caches it. Building uses reflection on the settings' adapter
 * class and its constructor that takes a single StoreSettings argument. Shutdown either removes
 * one adapter or shuts down every adapter and then clears the map. The active-adapter query
 * returns only adapters whose state is STARTED.
 */
package com.tibco.ep.dtm.store.file;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.store.file.StoreSettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistenceAdapterManager {

    private final static Logger LOG = LoggerFactory.getLogger(PersistenceAdapterManager.class);	
	/**
	 * Plain HashMap shared by all the static methods. Entries are added only in buildAdapter and
	 * removed only by the shutdown methods.
	 */
	private static final Map<String,PersistenceAdapter> adapters = new HashMap<>();

	public static  PersistenceAdapter getAdapter(StoreSettings settings) throws ConfigurationException {
		String settingsId = settings.getSettingsId();
		PersistenceAdapter adapter = adapters.get(settingsId);
		if (adapter != null){
			return adapter;
		} else {
			// On a cache miss the adapter is built and registered before it is returned, so a
			// later call with the same id gets the same instance.
			return buildAdapter(settings);
		}
	}
	
	public static List<PersistenceAdapter> getActiveAdapters(){
	    List<PersistenceAdapter> results = new ArrayList<PersistenceAdapter>();
		for (PersistenceAdapter adapter:  adapters.values()){
		    if (AdapterState.STARTED.equals(adapter.getAdapterState())){
		        results.add(adapter);
		    }
		}
		
		return results;
	}

    /**
     *  Gets an existing adapter if any based on the given settingsId
     *
     * @param settingsId
     */
	public static PersistenceAdapter getAdapter(String settingsId) {
		return adapters.get(settingsId);
	}


	/* package */static void shutdownAdapter(String settingsId) {
		// The adapter is removed before it is shut down, so a later getAdapter for this id builds
		// a new adapter. An unknown id does nothing.
		PersistenceAdapter adapter = adapters.remove(settingsId);
		if (adapter != null) {
			adapter.shutdown();
		}
	}
	
	/* package */ static void shutdownAllAdapters(){		
		Set<Map.Entry<String,PersistenceAdapter>> adapterSet = adapters.entrySet();
		for(Map.Entry<String,PersistenceAdapter> entry: adapterSet) {
			LOG.info("Shutting down " + entry.getKey() + " adapter");
			entry.getValue().shutdown();
		}
		// The map is cleared only after every shutdown returns; an exception from one shutdown
		// leaves all entries in place.
		adapters.clear();
	}
	
	private static PersistenceAdapter buildAdapter(StoreSettings settings) throws ConfigurationException{
		
		String settingsId = settings.getSettingsId();
		Class<? extends PersistenceAdapter> type = settings.getPersistenceAdapterClass();
		assert(!adapters.containsKey(settingsId)) : "Can not build adapter \"" + type.getName() + "\" for settingsId \"" + settingsId + "\" because it is already built";
		Constructor<?>[] constructors = type.getDeclaredConstructors();
		for(Constructor<?> constructor: constructors){
			Class<?>[] constructorParameters = constructor.getParameterTypes();
			// A constructor qualifies only if it has exactly one parameter of type StoreSettings
			// or a subtype of it. The first match returned by getDeclaredConstructors is used.
			if (constructorParameters.length != 1){
				continue;
			}
			if (!StoreSettings.class.isAssignableFrom(constructorParameters[0])){
				continue;
			}
			constructor.setAccessible(true);
			// if here we have found the constructor that we should use.
			try {
				PersistenceAdapter adapter = (PersistenceAdapter) constructor.newInstance(settings);
				adapters.put(settingsId, adapter);
				return adapter;
			} catch (InstantiationException | IllegalAccessException |IllegalArgumentException | InvocationTargetException  e) {
				// For InvocationTargetException the cause is the constructor's own exception. The
				// other exceptions are kept themselves, since their cause may be null.
				throw new ConfigurationException(buildAdapterCreationFailedMessage(type, settings),
						e instanceof InvocationTargetException ? e.getCause() : e);
			}
			
		}
		// Reached only when no declared constructor matched, for example when every constructor
		// takes two parameters.
		throw new ConfigurationException(buildAdapterMissingConstructorMessage(type, settings));
	}
	static String buildAdapterCreationFailedMessage(Class<? extends PersistenceAdapter> type, StoreSettings settings) {
		// The argument indexes print the class name first even though the settings id is passed
		// first. Id store1 and class a.B give "PersistenceAdapter:a.B for StoreSettings:store1
		// can not be created".
		return String.format("PersistenceAdapter:%2$s for StoreSettings:%1$s  can not be created",
				settings.getSettingsId(),type.getName());
	}

	static String buildAdapterMissingConstructorMessage(Class<? extends PersistenceAdapter> type,
			StoreSettings settings) {
		return String.format("PersistenceAdapter:%2$s for StoreSettings:%1$s does not have a constructor that takes a single StoreSettings parameter.",
				settings.getSettingsId(), type.getName());
	}
	
}
