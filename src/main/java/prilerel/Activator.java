package prilerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.PluginMgmt;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
	private ServiceRegistration prileRelReg;

	public void start(BundleContext context) throws Exception {
		PluginLogger.info("prileRel plug-in launched...");
		
		// Registers the single PrileRelMgmt instance under the PluginMgmt interface name. stop()
		// unregisters it, so stop() needs start() to have run.
		prileRelReg =  context.registerService(PluginMgmt.class.getName(),PrileRelMgmt.getInstance(), null);
	}

	public void stop(BundleContext context) throws Exception {
		prileRelReg.unregister();
		PluginLogger.info("prileRel plug-in stopped...");
	}

}
