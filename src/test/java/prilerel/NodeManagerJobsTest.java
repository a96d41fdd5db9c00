package prilerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.net.InetAddress;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import standin.BmcStandIn;

/** The Node Manager and plain IPMI node operations against the BMC stand-in. */
class NodeManagerJobsTest extends NodeTestSupport {
	/**
	 * Only TEST_EVENT is listed, the type the received test event must carry.
	 */
	private static final NodeCapabilityType[] TEST_EVENTS = {NodeCapabilityType.TEST_EVENT};

	/**
	 * Sets only the limit and the correction time; other ControlPolicy fields keep what the
	 * constructor gives them.
	 */
	private static ControlPolicy policy(int powerLimit, int correctionTimeInMs) {
		ControlPolicy policy = new ControlPolicy();
		policy.powerLimit = powerLimit;
		policy.correctionTimeInMs = correctionTimeInMs;
		return policy;
	}

	@Test
	void powerMeasurements() throws Exception {
		PluginPtasImpl node = connectedNode();
		assertEquals(220, result(node::getNodePowerMeasurement));
		assertEquals(212, result(node::getNodePowerMeasurementInCorrectionTime));
		// The ENTIRE_PLATFORM domain must give the same 220 as the plain measurement, while CPU
		// and memory report their own smaller figures.
		assertEquals(220, result(h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.ENTIRE_PLATFORM)));
		assertEquals(95, result(h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.CPU)));
		assertEquals(40, result(h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.MEMORY)));
	}

	@Test
	void thermalAndAirflowMeasurements() throws Exception {
		PluginPtasImpl node = connectedNode();
		assertEquals(24, result(node::getNodeThermalMeasurement));
		assertEquals(38, result(node::getNodeOutletThermalMeasurement));
		assertEquals(115, result(node::getNodeAirflowMeasurement));
	}

	@Test
	void samplingPeriods() throws Exception {
		PluginPtasImpl node = connectedNode();
		// Each getter yields one number, the period in force: 60 by default, 30 once set, and 60
		// again after the removal.
		assertEquals(60, result(node::getAvailablePowerSamplingPeriods));
		result(h -> node.setPowerSamplingPeriod(h, 30));
		assertEquals(30, result(node::getAvailablePowerSamplingPeriods));
		result(node::removePowerSamplingPeriod);
		assertEquals(60, result(node::getAvailablePowerSamplingPeriods));

		// Each domain has its own period; the CUPS domain completes at once.
		result(h -> node.setPowerSamplingPeriodEx(h, 10, StatisticsDomainId.CPU));
		assertEquals(10, result(h -> node.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.CPU)));
		assertEquals(60, result(h -> node.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.MEMORY)));
		result(h -> node.removePowerSamplingPeriodEx(h, StatisticsDomainId.CPU));
		assertEquals(60, result(h -> node.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.CPU)));
		// result also asserts that no error came, so these DYNAMIC_CUPS_DATA calls answer with a
		// null result and a null error rather than a failure.
		assertNull(result(h -> node.setPowerSamplingPeriodEx(h, 10, StatisticsDomainId.DYNAMIC_CUPS_DATA)));
		assertNull(result(h -> node.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.DYNAMIC_CUPS_DATA)));
		assertNull(result(h -> node.removePowerSamplingPeriodEx(h, StatisticsDomainId.DYNAMIC_CUPS_DATA)));

		assertEquals(30, result(node::getAvailableThermalSamplingPeriods));
		result(h -> node.setThermalSamplingPeriod(h, 15));
		assertEquals(15, result(node::getAvailableThermalSamplingPeriods));
		result(node::removeThermalSamplingPeriod);
		assertEquals(30, result(node::getAvailableThermalSamplingPeriods));
	}

	@Test
	void powerControlPolicies() throws Exception {
		PluginPtasImpl node = connectedNode();
		result(h -> node.setNodePowerControlPolicy(h, policy(300, 6000)));
		ControlPolicy read = (ControlPolicy) result(node::getNodePowerControlPolicy);
		assertEquals(300, read.powerLimit);
		assertEquals(6000, read.correctionTimeInMs);
		result(node::removeNodePowerControlPolicy);
		// After the removal, the read fails through the handler with
		// PluginOperationFailedException; call hands back that error instead of throwing it.
		assertInstanceOf(PluginOperationFailedException.class, call(node::getNodePowerControlPolicy).error());

		result(h -> node.setNodePowerControlPolicyEx(h, policy(150, 2000), StatisticsDomainId.CPU));
		result(h -> node.removeNodePowerControlPolicyEx(h, StatisticsDomainId.CPU));
		// The plain getNodePowerControlPolicy reads back the 250 set for ENTIRE_PLATFORM; the CPU
		// policy set before it was already removed.
		result(h -> node.setNodePowerControlPolicyEx(h, policy(250, 2000), StatisticsDomainId.ENTIRE_PLATFORM));
		assertEquals(250, ((ControlPolicy) result(node::getNodePowerControlPolicy)).powerLimit);
		result(node::clearAllNodePowerControlPolicies);
		assertInstanceOf(PluginOperationFailedException.class, call(node::getNodePowerControlPolicy).error());
	}

	@Test
	void powerDrawRange() throws Exception {
		PluginPtasImpl node = connectedNode();
		PowerDrawRange range = new PowerDrawRange();
		range.minPower = 150;
		range.maxPower = 400;
		result(h -> node.setNodePowerDrawRange(h, range));
		// Read back under ENTIRE_PLATFORM; PrileRelMgmtTest shows that CPU is reported unsupported
		// for this getter.
		PowerDrawRange read = (PowerDrawRange) result(h -> node.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM));
		assertEquals(150, read.minPower);
		assertEquals(400, read.maxPower);
	}

	@Test
	void disableCoreAndARefusedNodeManagerRequest() throws Exception {
		PluginPtasImpl node = connectedNode();
		// A valid core answers with a null result and a null error. Core 100 passes the plug-in's
		// own check, which throws at once for -1 and 128, so its rejection arrives through the
		// handler.
		assertEquals(new Answer(null, null), call(h -> node.disableCore(3, h)));
		// The BMC has 16 cores.
		assertInstanceOf(PluginOperationFailedException.class, call(h -> node.disableCore(100, h)).error());
	}

	@Test
	void platformEvents() throws Exception {
		PluginPtasImpl node = connectedNode();
		InetAddress local = InetAddress.getByName("127.0.0.1");
		result(h -> node.setNodeEventsDestinationAddress(h, local));
		assertEquals(true, result(h -> node.verifyEventRoute(h, local)));
		assertEquals(false, result(h -> node.verifyEventRoute(h, InetAddress.getByName("127.0.0.2"))));

		List<PlatformEventData> received = new CopyOnWriteArrayList<>();
		NodeCommEventHandler listener = (event, error) -> {
			received.add((PlatformEventData) event);
			return 0;
		};
		node.registerOnEvents(listener, TEST_EVENTS);
		result(node::sendTestPlatformEvent);
		// Counted right after the send's own answer, so the test relies on the event reaching the
		// listener before that answer.
		assertEquals(1, received.size());
		assertEquals(NodeCapabilityType.TEST_EVENT, received.get(0).eventType);
		// The SEL state is 1 while the received record is outstanding; recycling it by its record
		// id, written as a decimal string, brings the state back to 0.
		assertEquals(1, result(node::getNodeSelState));
		result(h -> node.recycleNodeEventResource(h, String.valueOf(received.get(0).recordId)));
		assertEquals(0, result(node::getNodeSelState));

		// After deregistration a second test event must not reach the listener, so the count stays
		// at 1; clearing the destination then makes the route check fail.
		node.deregisterOnEvents(listener, TEST_EVENTS);
		result(node::sendTestPlatformEvent);
		assertEquals(1, received.size());
		result(node::clearNodeEventsDestinationAddress);
		assertEquals(false, result(h -> node.verifyEventRoute(h, local)));
	}

	@Test
	void parsePlatformEvent() throws Exception {
		byte[] raw = {0x05, 0x01, 0x02, 0, 0, 0, 0, 0x41, 0, 0x04, 0x04, 0x07, 0x01, 0, 0, 0};
		// parsePlatformEvent returns its result directly instead of through a handler, so an
		// unconnected node is enough.
		PlatformEventData event = node(nodeProperties("changeme")).parsePlatformEvent(raw);
		assertEquals(0x105, event.recordId);
		assertEquals(NodeCapabilityType.FAN_EVENT, event.eventType);
		assertEquals(7, event.sensorNumber);
	}

	@Test
	void powerOnOffState() throws Exception {
		PluginPtasImpl node = connectedNode();
		assertEquals(SystemOnStatusData.ON, result(node::getNodePowerOnOffState));
		result(h -> node.setNodePowerOnOffState(h, SystemOnStatusData.OFF, true));
		assertEquals(SystemOnStatusData.OFF, result(node::getNodePowerOnOffState));
		result(h -> node.setNodePowerOnOffState(h, SystemOnStatusData.ON, false));
		assertEquals(SystemOnStatusData.ON, result(node::getNodePowerOnOffState));
		result(h -> node.setNodePowerOnOffState(h, SystemOnStatusData.OFF, false));
		assertEquals(SystemOnStatusData.OFF, result(node::getNodePowerOnOffState));
	}

	@Test
	void selStateNeedsTheCapability() throws Exception {
		Properties settings = BmcStandIn.defaults();
		settings.setProperty("capabilities", "POWER,THERMAL");
		startBmc(settings);
		assertInstanceOf(PluginOperationFailedException.class, call(connectedNode()::getNodeSelState).error());
	}

	@Test
	void silentBmcGivesCommunicationException() throws Exception {
		Properties properties = nodeProperties("changeme");
		// Lowered from the schema default of 3, so the request sent after the BMC closes gives up
		// sooner and reports PluginCommunicationException rather than an operation failure.
		properties.setProperty("REQUESTED_TIMEOUT", "1");
		PluginPtasImpl node = node(properties);
		assertEquals(new Answer(true, null), call(node::connect));
		bmc.close();
		assertInstanceOf(PluginCommunicationException.class, call(node::getNodePowerMeasurement).error());
	}
}
