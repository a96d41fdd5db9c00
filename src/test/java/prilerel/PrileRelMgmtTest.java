package prilerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prilerel.NodeTestSupport.call;
import static prilerel.NodeTestSupport.node;
import static prilerel.NodeTestSupport.nodeProperties;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The plug-in's schema and capabilities, node creation and properties, and the checks made before anything is sent. */
class PrileRelMgmtTest {

	/**
	 * Renders a property as its name followed by its options as type=value in schema order,
	 * through List.toString, for example BMC_ADDRESS[MANDATORY=True, UNIQUE=True].
	 */
	private static String options(PropertyEx property) {
		List<String> options = new ArrayList<>();
		for (Option option : property.options) {
			options.add(option.type + "=" + option.value);
		}
		return property.name + options;
	}

	@Test
	void schemaAndCapabilities() {
		PropertyEx[] schema = PrileRelMgmt.getInstance().getPluginProperties();
		// The checks index into the array, so the 17 properties must keep their order: BMC_ADDRESS
		// first, BMC_PASSWORD third and BMC_GUID last.
		assertEquals(17, schema.length);
		assertEquals("BMC_ADDRESS[MANDATORY=True, UNIQUE=True]", options(schema[0]));
		assertEquals("BMC_PASSWORD[HIDDEN=True, ACCESS_MODE=WRITE_ONLY]", options(schema[2]));
		assertEquals("PLATFORM_ID[ACCESS_MODE=WRITE_ONCE, UNIQUE=True]", options(schema[5]));
		assertEquals("DEVICE_MODEL[ACCESS_MODE=READ_ONLY, DEFAULT=PTAS]", options(schema[7]));
		assertEquals("REQUESTED_TIMEOUT[DEFAULT=3]", options(schema[8]));
		assertEquals("BMC_GUID[ACCESS_MODE=READ_ONLY]", options(schema[16]));

		// These are the plug-in's declared capabilities; a connected node's own set comes from
		// getNodeCapabilities, which PtasJobsTest covers.
		NodeCapabilities capabilities = PrileRelMgmt.getInstance().getPluginCapabilities();
		assertTrue(capabilities.isCapabilitySupported(NodeCapabilityType.DYNAMIC_CUPS_DATA));
		assertTrue(capabilities.isCapabilitySupported(NodeCapabilityType.POWER_IN_CORRECTION_TIME));
		assertFalse(capabilities.isCapabilitySupported(NodeCapabilityType.CPU_POWER));
	}

	@Test
	void nodeCreation() throws Exception {
		// Null properties give no node, and the server getter gives null even for a non-null,
		// empty Properties.
		assertNull(PrileRelMgmt.getInstance().getNodeMgmtInstance(null));
		assertNull(PrileRelMgmt.getInstance().getServerMgmtInstance(new Properties()));
		// The node takes the address and password into its bmcAddress and bmcPassword fields at
		// creation, but stays unconnected until connect answers.
		PluginPtasImpl node = node(nodeProperties("secret"));
		assertEquals("127.0.0.1", node.bmcAddress);
		assertEquals("secret", node.bmcPassword);
		assertFalse(node.isConnected());
	}

	@Test
	void setNodePropertiesReportsOnlyRealChanges() throws Exception {
		PluginPtasImpl node = node(nodeProperties("secret"));
		// Null, empty and identical settings all report false; only the different password below
		// reports true.
		assertFalse(node.setNodeProperties(null));
		assertFalse(node.setNodeProperties(new Properties()));
		assertFalse(node.setNodeProperties(nodeProperties("secret")));
		assertTrue(node.setNodeProperties(nodeProperties("other")));

		// A missing key clears the value without counting as a change.
		Properties noAddress = nodeProperties("other");
		noAddress.remove("BMC_ADDRESS");
		// The address becomes an empty string, not null, and the call still returns false.
		assertFalse(node.setNodeProperties(noAddress));
		assertEquals("", node.bmcAddress);
	}

	@Test
	void setNodePropertiesCipherSuiteAndTimeout() throws Exception {
		PluginPtasImpl node = node(nodeProperties("secret"));
		Properties properties = nodeProperties("secret");
		properties.setProperty("IPMI_CIPHER_SUITE", "3");
		properties.setProperty("REQUESTED_TIMEOUT", "7");
		// A new cipher suite and timeout report a change once; the same settings sent again report
		// none.
		assertTrue(node.setNodeProperties(properties));
		assertFalse(node.setNodeProperties(properties));

		// The cipher compares case-sensitively here, but its removal counts only if it was not some AUTO.
		properties.setProperty("IPMI_CIPHER_SUITE", "auto");
		properties.remove("REQUESTED_TIMEOUT");
		// True comes from the cipher changing from 3 to auto. The following call removes auto
		// along with the already-removed timeout, and reports false.
		assertTrue(node.setNodeProperties(properties));
		assertFalse(node.setNodeProperties(nodeProperties("secret")));

		// A removed timeout went back to 3 without counting as a change.
		Properties defaults = nodeProperties("secret");
		defaults.setProperty("IPMI_CIPHER_SUITE", "AUTO");
		defaults.setProperty("REQUESTED_TIMEOUT", "3");
		// Setting AUTO and 3 explicitly after those removals still reports no change.
		assertFalse(node.setNodeProperties(defaults));

		// A non-numeric timeout throws after the fields before it took their new values.
		Properties bad = nodeProperties("changed");
		bad.setProperty("REQUESTED_TIMEOUT", "soon");
		// setNodeProperties lets NumberFormatException out as it is, not as
		// PluginIllegalArgumentException.
		assertThrows(NumberFormatException.class, () -> node.setNodeProperties(bad));
		assertEquals("changed", node.bmcPassword);
	}

	@Test
	void nullHandlerIsRefusedByEveryOperation() throws Exception {
		PluginPtasImpl node = node(nodeProperties("secret"));
		// Each operation gets a null handler and must throw PluginIllegalArgumentException at
		// once, since there is no handler to report to; the other arguments are placeholders, some
		// of them null.
		List<NodeTestSupport.Operation> operations = List.of(node::connect, node::disconnect, node::getNodeSysInfo,
				node::getNodeCapabilities, node::getNodePowerMeasurement, node::getNodeThermalMeasurement,
				node::getNodeInstantaneousPowerData, node::getNodeOutletThermalMeasurement, node::getNodeAirflowMeasurement,
				node::getNodePowerMeasurementInCorrectionTime, node::getAvailableThermalSamplingPeriods,
				node::removePowerSamplingPeriod, node::removeThermalSamplingPeriod, node::getNodePowerControlPolicy,
				node::removeNodePowerControlPolicy, node::clearAllNodePowerControlPolicies, node::clearNodeEventsDestinationAddress,
				node::sendTestPlatformEvent, node::getNodeSelState, node::getNodePowerOnOffState, node::getStaticCUPSData,
				node::getLoadfactors, h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.CPU),
				h -> node.setPowerSamplingPeriod(h, 10), h -> node.setThermalSamplingPeriod(h, 10),
				h -> node.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.CPU),
				h -> node.setPowerSamplingPeriodEx(h, 10, StatisticsDomainId.CPU),
				h -> node.removePowerSamplingPeriodEx(h, StatisticsDomainId.CPU),
				h -> node.setNodePowerControlPolicy(h, new ControlPolicy()),
				h -> node.setNodePowerControlPolicyEx(h, new ControlPolicy(), StatisticsDomainId.CPU),
				h -> node.removeNodePowerControlPolicyEx(h, StatisticsDomainId.CPU),
				h -> node.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM), h -> node.setNodePowerDrawRange(h, null),
				h -> node.disableCore(1, h), h -> node.setNodeEventsDestinationAddress(h, InetAddress.getLoopbackAddress()),
				h -> node.registerOnEvents(h, new NodeCapabilityType[0]), h -> node.deregisterOnEvents(h, new NodeCapabilityType[0]),
				h -> node.recycleNodeEventResource(h, "1"), h -> node.setNodePowerOnOffState(h, null, true),
				h -> node.setNodeLocationInfo(h, null), h -> node.setLoadfactors(h, new Loadfactors()));
		for (NodeTestSupport.Operation operation : operations) {
			assertThrows(PluginIllegalArgumentException.class, () -> operation.run(null));
		}
	}

	@Test
	void argumentChecksComeBeforeAnythingIsSent() throws Exception {
		Properties properties = nodeProperties("secret");
		// Cipher suite 5 makes connect throw before the handler is ever called.
		properties.setProperty("IPMI_CIPHER_SUITE", "5");
		PluginPtasImpl node = node(properties);
		AtomicInteger events = new AtomicInteger();
		assertThrows(PluginIllegalArgumentException.class, () -> node.connect((result, error) -> events.incrementAndGet()));

		Loadfactors factors = new Loadfactors();
		// The weights that PtasJobsTest sets successfully each total 100 (40/30/20/10,
		// 10/20/30/40, 100/0/0/0); this set gives only CPU 50 and memory 40, and is refused.
		factors.CPUVal = 50;
		factors.MemVal = 40;
		assertThrows(PluginIllegalArgumentException.class, () -> node.setLoadfactors((result, error) -> events.incrementAndGet(), factors));
		// Core numbers -1 and 128 are refused locally, while NodeManagerJobsTest shows core 100
		// getting past this check.
		assertThrows(PluginIllegalArgumentException.class, () -> node.disableCore(-1, (result, error) -> events.incrementAndGet()));
		assertThrows(PluginIllegalArgumentException.class, () -> node.disableCore(128, (result, error) -> events.incrementAndGet()));
		// No handler ran, so each refusal above was thrown without the handler being called.
		assertEquals(0, events.get());
	}

	@Test
	void unmappedStatisticsDomainsAreReportedUnsupported() throws Exception {
		PluginPtasImpl node = node(nodeProperties("secret"));
		// On an unconnected node these domains still get PluginUnsupportedOperationException
		// through the handler, neither thrown nor a communication failure: DYNAMIC_CUPS_DATA for
		// policy set and remove, and CPU for the draw range.
		assertInstanceOf(PluginUnsupportedOperationException.class,
				call(h -> node.setNodePowerControlPolicyEx(h, new ControlPolicy(), StatisticsDomainId.DYNAMIC_CUPS_DATA)).error());
		assertInstanceOf(PluginUnsupportedOperationException.class,
				call(h -> node.removeNodePowerControlPolicyEx(h, StatisticsDomainId.DYNAMIC_CUPS_DATA)).error());
		assertInstanceOf(PluginUnsupportedOperationException.class, call(h -> node.getNodePowerDrawRange(h, StatisticsDomainId.CPU)).error());
	}

	@Test
	void alwaysUnsupportedOperations() throws Exception {
		PluginPtasImpl node = node(nodeProperties("secret"));
		// The instantaneous power read answers with PluginOperationFailedException, rather than
		// the unsupported exception that the location call gives; the SNMP engine ID is null,
		// returned directly.
		assertInstanceOf(PluginOperationFailedException.class, call(node::getNodeInstantaneousPowerData).error());
		assertInstanceOf(PluginUnsupportedOperationException.class, call(h -> node.setNodeLocationInfo(h, null)).error());
		assertNull(node.getNodeSNMPEngineID());
	}
}
