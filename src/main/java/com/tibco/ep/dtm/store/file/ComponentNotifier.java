/*
 * Chooses one engine on each node to hold the live configuration listener for the file store
 * component, using shared managed objects as the record. A per-node singleton, keyed by node and
 * component name, stores the name of the active engine. A per-engine notifier record, keyed by
 * node, component and engine, wraps that engine's listener. On initialize, an engine that finds no
 * active engine activates its listener and claims the role, while later engines leave theirs idle.
 * On terminate, the active engine hands the role to another engine's record if one exists, and
 * every engine then deletes its own notifier records.
 */
package com.tibco.ep.dtm.store.file;

import com.kabira.platform.KeyComparisonOperator;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyFieldValueRangeList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.switchconfig.ConfigurationException;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Engine and node names come from platform system properties read once per instance. The component
 * name is fixed, so all engines on a node share one singleton key.
 */
public class ComponentNotifier extends Notifier {
    private static final Logger LOG = LoggerFactory.getLogger(ComponentNotifier.class);
    private final String componentName = "com.tibco.ep.dtm.store.file.filestore";
    private final String engineName = System.getProperty("com.kabira.platform.engine.name");
    private final String nodeName = System.getProperty("com.kabira.platform.node.name");
    
    /**
     * Looks up the singleton by the ByNodeComponent key, creating it when none matches, and takes
     * it under a write lock before the caller reads or changes the active engine.
     */
    private static ManagedComponentSingleton getManagedComponentSingleton(String componentName, String nodeName) {
        KeyManager<ManagedComponentSingleton>                       keyManager;
        KeyQuery<ManagedComponentSingleton>                         kq;
        KeyFieldValueList                                           kfvl;
        ManagedComponentSingleton                      result;

        keyManager = new KeyManager<ManagedComponentSingleton>();
        kq = keyManager.createKeyQuery(ManagedComponentSingleton.class, "ByNodeComponent");
        kfvl = new KeyFieldValueList();
        kfvl.add("nodeName", nodeName);
        kfvl.add("componentName", componentName);
        kq.defineQuery(kfvl);
        
        result = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        
        return result;
    }
    /**
     * Does the same lookup for this engine's own notifier record, keyed additionally by engine
     * name, so each engine gets a separate record on its first call.
     */
    private static ManagedConfigurationNotifier getManagedConfigurationNotifier(String componentName, String nodeName, String engineName) {
        KeyManager<ManagedConfigurationNotifier>                keyManager;
        KeyQuery<ManagedConfigurationNotifier>                  kq;
        KeyFieldValueList                                       kfvl;
        ManagedConfigurationNotifier                      result;

        keyManager = new KeyManager<ManagedConfigurationNotifier>();
        kq = keyManager.createKeyQuery(ManagedConfigurationNotifier.class, "ByNodeComponentEngine");
        kfvl = new KeyFieldValueList();
        kfvl.add("nodeName", nodeName);
        kfvl.add("componentName", componentName);
        kfvl.add("engineName", engineName);
        kq.defineQuery(kfvl);
        
        result = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        
        return result;
    }
    /**
     * Runs a range query on the same key: node and component must match and engine must differ, so
     * it finds the record of some other engine on this node. Only the first result is taken, under
     * a write lock. A null result means this engine has no remaining peer.
     */
    private static ManagedConfigurationNotifier getNextManagedConfigurationNotifier(String componentName, String nodeName, String engineName) {
        KeyManager<ManagedConfigurationNotifier>                keyManager;
        KeyQuery<ManagedConfigurationNotifier>                  kq;
        KeyFieldValueRangeList                                  kfvl;
        ManagedConfigurationNotifier                      result = null;

        keyManager = new KeyManager<ManagedConfigurationNotifier>();
        kq = keyManager.createKeyQuery(ManagedConfigurationNotifier.class, "ByNodeComponentEngine");
        kfvl = new KeyFieldValueRangeList();
        kfvl.add("nodeName", nodeName, KeyComparisonOperator.EQ);
        kfvl.add("componentName", componentName, KeyComparisonOperator.EQ);
        kfvl.add("engineName", engineName, KeyComparisonOperator.NEQ);
        kq.defineQuery(kfvl);
        
        Iterator<ManagedConfigurationNotifier>          iterator = kq.getResults(LockMode.WRITELOCK).iterator();
        
        if (iterator.hasNext()) {
            result = iterator.next();
        }
        
        return result;
    }

    @Override
    protected void postConfigurationTerminate() {
        LOG.debug("ComponentNotifier.postConfigurationTerminate() Node:{}, Engine:{}, Component:{}", nodeName, engineName, componentName);
        ManagedComponentSingleton  managedComponentSingleton = getManagedComponentSingleton(componentName, nodeName);
        assert !ManagedObject.isEmpty(managedComponentSingleton);
        ManagedConfigurationNotifier  managedConfigurationNotifier = getManagedConfigurationNotifier(componentName, nodeName, engineName);
        assert !ManagedObject.isEmpty(managedConfigurationNotifier);
        assert !ManagedObject.isEmpty(managedConfigurationNotifier.getConfigurationNotifer());

        // Only the engine named in the singleton holds the live listener, so only it must hand
        // over. For any other engine the else branch just logs, and control falls through to the
        // deletes.
        if (engineName.equals(managedComponentSingleton.getActiveEngine())) {
            
            assert managedConfigurationNotifier.getConfigurationNotifer().isActiveListener();
            
            // Active Notifier
            //
            // Attempt to find next Notifier
            ManagedConfigurationNotifier                     nextManagedConfigurationNotifier = getNextManagedConfigurationNotifier(componentName, nodeName, engineName);
            // Active Engine to NULL
            managedComponentSingleton.setActiveEngine(null);
            // Deactivate Listener
            ManagedConfigurationNotifier.deactivateConfigurationListener(managedConfigurationNotifier);

            // The successor was looked up before this listener was deactivated. For example, with
            // engines A and B active on A, A clears the active engine, deactivates its own
            // listener, activates B's and records B.
            if (nextManagedConfigurationNotifier != null) {
                // Activate Listener
                try {
                    // If activation fails, the exception propagates with the active engine still
                    // null and this engine's listener already deactivated, and the deletes at the
                    // end of the method are not reached.
                    ManagedConfigurationNotifier.activateConfigurationListener(nextManagedConfigurationNotifier);
                    // Active Engine to new Engine
                    managedComponentSingleton.setActiveEngine(nextManagedConfigurationNotifier.getEngineName());
                }
                catch (ConfigurationException e) {
                    // The checked ConfigurationException is wrapped because this override declares
                    // no checked exception.
                    throw new SecondaryStoreException("Unable to activate FileStore for " + componentName + " Node:" + nodeName + " Engine" + nextManagedConfigurationNotifier.getEngineName(), e);
                }
                
                LOG.debug("ComponentNotifier.postConfigurationTerminate() Next Component Initialized Node:{}, Old Engine:{} New Engine:{} , Component:{}", nodeName, engineName, nextManagedConfigurationNotifier.getEngineName(), componentName);
            }
            else {
                LOG.debug("ComponentNotifier.postConfigurationTerminate() Last Component Terminate Node:{}, Old Engine:{} Component:{}", nodeName, engineName, componentName);
                assert managedComponentSingleton.getActiveEngine() == null;
            }
        }
        else {
            LOG.debug("ComponentNotifier.postConfigurationTerminate() Not Active Listener First Node:{}, Engine:{}, Component:{}", System.getProperty("com.kabira.platform.node.name"), System.getProperty("com.kabira.platform.engine.name"), componentName);            
        }
        
        // Delete the Notifier
        LOG.debug("ComponentNotifier.postConfigurationTerminate() Delete ConfigurationNotifer Node:{}, Engine:{} Component:{}", System.getProperty("com.kabira.platform.node.name"), System.getProperty("com.kabira.platform.engine.name"), componentName);
        // The wrapped listener is deleted first because it is reached through the record, which is
        // deleted next. Every engine runs these deletes, active or not.
        ManagedObject.delete(managedConfigurationNotifier.getConfigurationNotifer());
        ManagedObject.delete(managedConfigurationNotifier);
    }
    
    /**
     * Fetching both records creates them when absent, so after this call the engine always has a
     * notifier record even if its listener stays idle.
     */
    @Override
    protected void preConfigurationInitialize() throws ComponentException {
        LOG.debug("ComponentNotifier.preConfigurationInitialize() Node:{}, Engine:{}, Component:{}", nodeName, engineName, componentName);
        ManagedComponentSingleton  managedComponentSingleton = getManagedComponentSingleton(componentName, nodeName);
        assert !ManagedObject.isEmpty(managedComponentSingleton);
        ManagedConfigurationNotifier  managedConfigurationNotifier = getManagedConfigurationNotifier(componentName, nodeName, engineName);
        assert !ManagedObject.isEmpty(managedConfigurationNotifier);
        assert !ManagedObject.isEmpty(managedConfigurationNotifier.getConfigurationNotifer());
        
        // A null active engine means no engine on this node holds the listener, because none has
        // started yet or the last active one terminated without a successor.
        if (managedComponentSingleton.getActiveEngine() == null) {
            try {
                // The listener is activated before the engine name is recorded. A failed
                // activation therefore leaves the active engine null so another engine can still
                // claim it, and the failure surfaces as a ComponentException.
                ManagedConfigurationNotifier.activateConfigurationListener(managedConfigurationNotifier);
                managedComponentSingleton.setActiveEngine(engineName);
            }
            catch (ConfigurationException e) {
                throw new ComponentException(e.getMessage(), e);
            }
            LOG.debug("ComponentNotifier.preConfigurationInitialize() First Component Initialized Node:{}, Engine:{}, Component:{}", nodeName, engineName, componentName);
        }
        else {
            LOG.debug("ComponentNotifier.preConfigurationInitialize() Previous Component(s) Initialized First Node:{}, Engine:{}, Component:{}", nodeName, engineName, componentName);
        }
    }
}
