// Stand-in for the management host: launches Apache Felix, installs and starts the plug-in bundle,
// gets PluginMgmt from the service registry and runs one node's PTAS jobs against a BMC.
// Usage: HostExample <bundle jar> <BMC_ADDRESS> <BMC_USER> <BMC_PASSWORD> [BMC port, 623 by default]
package standin;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class HostExample {
	/** The host's packages the plug-in imports: here the stand-ins on the class path. */
	static final String HOST_PACKAGES = "com.intel.dcm.core,com.intel.dcm.intf.plugin,com.intel.dcm.intf.plugin.helpers,"
			+ "com.intel.dcm.intf.plugin.helpers.pluginexceptions,ni.ipmilib,ni.ipmilib.utils,ni.nmlib,nm15plugin,nm20plugin";

	interface Operation {
		void run(NodeCommEventHandler handler) throws Exception;
	}

	/** Starts a Felix framework that exports the host's packages. */
	public static Framework launch() throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES);
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("felix.resolver.parallelism", "1");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		return framework;
	}

	public static void main(String[] args) throws Exception {
		Framework framework = launch();
		BundleContext context = framework.getBundleContext();
		Bundle bundle = context.installBundle(new File(args[0]).toURI().toString());
		bundle.start();
		PluginMgmt plugin = (PluginMgmt) context.getService(context.getServiceReference(PluginMgmt.class.getName()));

		System.out.println("Property schema:");
		for (PropertyEx property : plugin.getPluginProperties()) {
			StringBuilder options = new StringBuilder();
			for (Option option : property.options) {
				options.append(' ').append(option.type).append('=').append(option.value);
			}
			System.out.println("  " + property.name + options);
		}
		System.out.println("Plug-in capabilities: " + plugin.getPluginCapabilities());

		if (args.length > 4) {
			bundle.loadClass("prilerel.PluginPtasImpl").getField("RMCP_PORT").set(null, args[4]);
		}
		Properties properties = new Properties();
		properties.setProperty("BMC_ADDRESS", args[1]);
		properties.setProperty("BMC_USER", args[2]);
		properties.setProperty("BMC_PASSWORD", args[3]);
		NodeMgmt node = plugin.getNodeMgmtInstance(properties);
		call("Connect", node::connect);
		call("Sys info", node::getNodeSysInfo);
		call("Node capabilities", node::getNodeCapabilities);
		call("Static CUPS data", node::getStaticCUPSData);
		call("Dynamic CUPS data", handler -> node.getNodePowerMeasurementEx(handler, StatisticsDomainId.DYNAMIC_CUPS_DATA));
		call("Load factors", node::getLoadfactors);
		call("Disconnect", node::disconnect);

		bundle.stop();
		System.out.println("PluginMgmt service after the bundle stopped: " + context.getServiceReference(PluginMgmt.class.getName()));
		framework.stop();
		framework.waitForStop(0);
	}

	/** Runs one node operation and prints what reaches its handler. */
	static void call(String name, Operation operation) throws Exception {
		CompletableFuture<String> outcome = new CompletableFuture<>();
		operation.run((result, error) -> {
			outcome.complete(error != null ? result + ", error " + error : describe(result));
			return 0;
		});
		System.out.println(name + ": " + outcome.get(60, TimeUnit.SECONDS));
	}

	/** A data holder's public fields, else the value itself. */
	static String describe(Object value) {
		StringBuilder text = new StringBuilder();
		try {
			for (Field field : value == null ? new Field[0] : value.getClass().getFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					text.append(text.length() == 0 ? "" : ", ").append(field.getName()).append('=').append(field.get(value));
				}
			}
		} catch (IllegalAccessException e) {
			text.setLength(0);
		}
		return text.length() == 0 ? String.valueOf(value) : text.toString();
	}
}
