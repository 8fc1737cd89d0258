/*
 * Registers the Mongo service when the OSGi bundle starts and withdraws it when it stops. start
 * publishes a single CFMongoServiceImpl twice: as the bundle's MongoService registration and as a
 * factory inside the NoSQL service. It then asks every application currently tracked to reload its
 * data sources. stop removes the factory by its key and then stops the bundle.
 */
package coldfusion.nosql.mongo;

import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.server.MongoService;
import coldfusion.server.NoSQLService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.felix.FelixUtil;

import java.util.Enumeration;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
    private ServiceRegistration serviceReg;

    @Override
    public void start(BundleContext context) throws Exception {
        CFMongoServiceImpl mongoObj = new CFMongoServiceImpl();
        // The registration returned here is kept in serviceReg so that stop can hand the same
        // registration back to FelixUtil.
        this.serviceReg = FelixUtil.startBundle(context, "cfmongodb", MongoService.class.getName(), mongoObj, null);
        NoSQLService noSQLService = ServiceFactory.getNoSQLService();
        noSQLService.registerServiceFactory(mongoObj);
        // The reload loop runs only after the factory is registered with the NoSQL service, so
        // every application reloads with the Mongo factory already in place.
        Enumeration e = ApplicationScopeTracker.getApplicationKeys();
        while(e.hasMoreElements()) {
            String appName = (String) e.nextElement();
            ApplicationScope app = ApplicationScopeTracker.getApplicationScope(appName);
            app.reloadDataSources();
        }

    }

    @Override
    public void stop(BundleContext context) throws Exception {
        NoSQLService noSQLService = ServiceFactory.getNoSQLService();
        // When no NoSQL service is available, factory removal is skipped but the bundle is still
        // stopped.
        if(noSQLService != null)
            noSQLService.removeServiceFactory("mongodb");
        FelixUtil.stopBundle("cfmongodb", context, this.serviceReg);
    }
}
