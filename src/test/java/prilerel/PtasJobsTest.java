package prilerel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.StaticCUPSData;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import standin.BmcStandIn;

/** Connect, disconnect and the PTAS/CUPS jobs against the BMC stand-in. */
class PtasJobsTest extends NodeTestSupport {

	/**
	 * Fills all four weights in the order CPU, memory, storage, network.
	 */
	private static Loadfactors factors(int cpu, int memory, int storage, int network) {
		Loadfactors factors = new Loadfactors();
		factors.CPUVal = cpu;
		factors.MemVal = memory;
		factors.StorageVal = storage;
		factors.NetVal = network;
		return factors;
	}

	@Test
	void connectStartsTheAgentAndDisconnectStopsIt() throws Exception {
		PluginPtasImpl node = connectedNode();
		assertTrue(node.isConnected());
		assertNotEquals(0, node.sid);

		// Disconnect answers with a null result and a null error, and sets sid back to 0.
		assertEquals(new Answer(null, null), call(node::disconnect));
		assertFalse(node.isConnected());
		assertEquals(0, node.sid);
	}

	@Test
	void sysInfo() throws Exception {
		NodeSysInfo info = (NodeSysInfo) result(connectedNode()::getNodeSysInfo);
		assertEquals("2.0", info.nodeFirmwareVer);
		assertEquals("PTAS S2600WF", info.deviceModel);
		assertEquals("a4:bf:01:2c:3d:4e", info.nodeMacAddress);
		assertEquals("A4:BF:01:2C:3D:4E", info.nodePlatformId);
	}

	@Test
	void nodeCapabilities() throws Exception {
		NodeCapabilities capabilities = (NodeCapabilities) result(connectedNode()::getNodeCapabilities);
		for (NodeCapabilityType type : new NodeCapabilityType[] {NodeCapabilityType.THERMAL, NodeCapabilityType.OUTLET_THERMAL,
				NodeCapabilityType.AIRFLOW, NodeCapabilityType.MEM_POWER, NodeCapabilityType.CORE_CONFIGURATION,
				NodeCapabilityType.DYNAMIC_CUPS_DATA}) {
			assertTrue(capabilities.isCapabilitySupported(type), type.toString());
		}
	}

	@Test
	void nodeCapabilitiesSkipWhatTheNodeManagerLacks() throws Exception {
		Properties settings = BmcStandIn.defaults();
		settings.setProperty("nm.capabilities", "0:0");
		settings.setProperty("capabilities", "POWER,THERMAL");
		startBmc(settings);
		NodeCapabilities capabilities = (NodeCapabilities) result(connectedNode()::getNodeCapabilities);
		// Thermal comes from the BMC's own sensors; memory power and core configuration are left out.
		assertTrue(capabilities.isCapabilitySupported(NodeCapabilityType.THERMAL));
		// Outlet thermal drops out as well, though the defaults report it.
		assertFalse(capabilities.isCapabilitySupported(NodeCapabilityType.OUTLET_THERMAL));
		assertFalse(capabilities.isCapabilitySupported(NodeCapabilityType.MEM_POWER));
		assertFalse(capabilities.isCapabilitySupported(NodeCapabilityType.CORE_CONFIGURATION));
	}

	@Test
	void staticCupsData() throws Exception {
		StaticCUPSData data = (StaticCUPSData) result(connectedNode()::getStaticCUPSData);
		// Compared as arrays in the listed field order, so a failure shows which position differs.
		assertArrayEquals(new long[] {32, 3000, 35, 100, 262144, 48, 256, 150, 1000, 80, 1000},
				new long[] {data.CPUCores_Threads, data.CPUClockSpeed, data.BaselineAvgCPUUsed, data.MaxCPU, data.TotalMemory,
						data.BaselineAvgMemUsed, data.MaxMemory, data.BaselineAvgDiskUsed, data.MaxDisk, data.BaselineAvgNetUsed, data.MaxNetwork});
	}

	@Test
	void dynamicCupsDataFollowsTheLoadFactors() throws Exception {
		PluginPtasImpl node = connectedNode();
		DynamicCUPSData data = (DynamicCUPSData) result(h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.DYNAMIC_CUPS_DATA));
		// Temperature and airflow match the 24, 38 and 115 that NodeManagerJobsTest reads from the
		// separate measurements.
		assertArrayEquals(new long[] {60, 64, 200, 100, 24, 38, 115, 45, 52},
				new long[] {data.CPUUsed, data.MemoryUsed, data.DiskUsed, data.NetworkUsed, data.InletTemperature,
						data.OutletTemperature, data.Airflow, data.FanPWM, data.FanRPM});
		// CPU 60 %, memory 25 %, disk 20 %, network 10 %, weighted 40/30/20/10.
		assertEquals(36, data.CUPSVal);

		// The default weights give 24 + 7.5 + 4 + 1 = 36.5, reported as 36. With all the weight on
		// CPU, CUPS equals the CPU figure, 60, so the new factors apply to the next read.
		result(h -> node.setLoadfactors(h, factors(100, 0, 0, 0)));
		data = (DynamicCUPSData) result(h -> node.getNodePowerMeasurementEx(h, StatisticsDomainId.DYNAMIC_CUPS_DATA));
		assertEquals(60, data.CUPSVal);
	}

	@Test
	void loadFactorsRoundTrip() throws Exception {
		PluginPtasImpl node = connectedNode();
		Loadfactors factors = (Loadfactors) result(node::getLoadfactors);
		assertArrayEquals(new int[] {40, 30, 20, 10}, new int[] {factors.CPUVal, factors.MemVal, factors.StorageVal, factors.NetVal});

		// Setting answers with a null result and a null error, and the next read returns the new
		// weights as given.
		assertEquals(new Answer(null, null), call(h -> node.setLoadfactors(h, factors(10, 20, 30, 40))));
		factors = (Loadfactors) result(node::getLoadfactors);
		assertArrayEquals(new int[] {10, 20, 30, 40}, new int[] {factors.CPUVal, factors.MemVal, factors.StorageVal, factors.NetVal});
	}

	@Test
	void wrongPasswordFailsConnectAfterItsRetries() throws Exception {
		PluginPtasImpl node = node(nodeProperties("wrong"));
		// A wrong password makes connect answer false with PluginCommunicationException and leaves
		// the node disconnected.
		Answer answer = call(node::connect);
		assertEquals(false, answer.result());
		assertInstanceOf(PluginCommunicationException.class, answer.error());
		assertFalse(node.isConnected());
	}

	@Test
	void refusedCapabilitiesFailConnectAfterItsRetries() throws Exception {
		Properties settings = BmcStandIn.defaults();
		// Without its capability setting the agent refuses the capabilities request.
		settings.remove("ptas.capabilities");
		startBmc(settings);
		PluginPtasImpl node = node(nodeProperties("changeme"));
		// Unlike the password case, this refusal is reported as PluginOperationFailedException.
		Answer answer = call(node::connect);
		assertEquals(false, answer.result());
		assertInstanceOf(PluginOperationFailedException.class, answer.error());
		assertFalse(node.isConnected());
	}

	@Test
	void connectGoesOnWithoutNodeManager() throws Exception {
		Properties settings = BmcStandIn.defaults();
		// An empty Node Manager version does not stop connect; sys info then shows an empty
		// firmware version.
		settings.setProperty("nm.version", "");
		startBmc(settings);
		assertEquals("", ((NodeSysInfo) result(connectedNode()::getNodeSysInfo)).nodeFirmwareVer);
	}

	@Test
	void refusedCupsRequestIsRetriedThenReportedFalse() throws Exception {
		PluginPtasImpl node = connectedNode();
		// The agent refuses a request under the shifted sid, and getStaticCUPSData answers false
		// with PluginOperationFailedException.
		node.sid++;
		Answer answer = call(node::getStaticCUPSData);
		assertEquals(false, answer.result());
		assertInstanceOf(PluginOperationFailedException.class, answer.error());
	}

	@Test
	void refusedStopIsRetriedThenReportedFalse() throws Exception {
		PluginPtasImpl node = connectedNode();
		node.sid++;
		// A queue keeps every answer, so a second report arriving within a second of the first
		// would be seen.
		BlockingQueue<Answer> answers = new LinkedBlockingQueue<>();
		node.disconnect((result, error) -> {
			answers.add(new Answer(result, error));
			return 0;
		});
		Answer answer = answers.poll(30, TimeUnit.SECONDS);
		assertEquals(false, answer.result());
		assertInstanceOf(PluginOperationFailedException.class, answer.error());
		// Nothing went on to deinit or reported again: the agent still runs under its own sid.
		assertNull(answers.poll(1, TimeUnit.SECONDS));
		// Restoring the sid makes CUPS data readable again, which shows the agent was not stopped.
		node.sid--;
		result(node::getStaticCUPSData);
	}

	@Test
	void disconnectWithNoAgentReportsAtOnce() throws Exception {
		AtomicReference<Answer> answer = new AtomicReference<>();
		// With no agent started, disconnect calls the handler before returning, since the answer
		// is read without waiting.
		node(nodeProperties("changeme")).disconnect((result, error) -> {
			answer.set(new Answer(result, error));
			return 0;
		});
		assertEquals(new Answer(null, null), answer.get());
	}
}
