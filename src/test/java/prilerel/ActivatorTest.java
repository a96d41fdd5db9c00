/*
 * Installs the plug-in bundle named by the bundle.jar system property into the framework that
 * HostExample.launch returns, starts it and reads its PluginMgmt service, whose first schema
 * property must be BMC_ADDRESS; once the bundle stops, no PluginMgmt reference may remain.
 */
package prilerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intel.dcm.intf.plugin.PluginMgmt;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import standin.HostExample;

class ActivatorTest {

	@Test
	void registersPluginMgmtOnStartAndUnregistersOnStop() throws Exception {
		Framework framework = HostExample.launch();
		try {
			BundleContext context = framework.getBundleContext();
			Bundle bundle = context.installBundle(new File(System.getProperty("bundle.jar")).toURI().toString());
			bundle.start();
			PluginMgmt plugin = (PluginMgmt) context.getService(context.getServiceReference(PluginMgmt.class.getName()));
			assertEquals("BMC_ADDRESS", plugin.getPluginProperties()[0].name);

			bundle.stop();
			assertNull(context.getServiceReference(PluginMgmt.class.getName()));
		} finally {
			// Runs even when an assertion fails, then waits up to 10 seconds for the framework to
			// shut down.
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
