// Stand-in for the Node Manager 2.0 command set: sends NM requests (netFn 0x2E, led by the Intel
// IANA) through its one IPMI connection and keeps what the node reported of itself.
package ni.nmlib;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ni.ipmilib.AsyncIpmiInterface;
import ni.ipmilib.AsyncIpmiInterface.Reply;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class Nm20Commands {
	public static final byte[] IANA = {0x57, 0x01, 0x00};

	/** NM commands as netFn << 8 | cmd. */
	public static final int SET_POLICY = 0x2EC1, GET_POLICY = 0x2EC2, REMOVE_POLICY = 0x2EC3, CLEAR_POLICIES = 0x2EC4,
			GET_READING = 0x2EC8, GET_CAPABILITIES = 0x2EC9, GET_VERSION = 0x2ECA, SET_DRAW_RANGE = 0x2ECB,
			GET_DRAW_RANGE = 0x2ECC, DISABLE_CORE = 0x2ECD, GET_PERIOD = 0x2ED0, SET_PERIOD = 0x2ED1, REMOVE_PERIOD = 0x2ED2;
	/** What GET_READING reads, after the domain. */
	public static final byte POWER = 1, INLET_TEMPERATURE = 2, OUTLET_TEMPERATURE = 3, AIRFLOW = 4, AVERAGE_POWER = 5;
	/** Which sampling period GET_PERIOD, SET_PERIOD and REMOVE_PERIOD mean, after the domain. */
	public static final byte POWER_PERIOD = 0, THERMAL_PERIOD = 1;

	private final AsyncIpmiInterface ipmi = new AsyncIpmiInterface();
	private final Map<Byte, Boolean> globalStatistics = new ConcurrentHashMap<>();
	private volatile NodeCapabilities ipmiNodeCapabilities = new NodeCapabilities();
	private volatile String nmVersion = "";
	private volatile boolean nmSupportsThermalStats;

	public AsyncIpmiInterface getIpmiInstance() {
		return ipmi;
	}

	public void setGlobalStatistics(byte domainId, boolean value) {
		globalStatistics.put(domainId, value);
	}

	public boolean getGlobalStatistics(byte domainId) {
		return globalStatistics.getOrDefault(domainId, false);
	}

	public NodeCapabilities getIpmiNodeCapabilities() {
		return ipmiNodeCapabilities;
	}

	public void setIpmiNodeCapabilities(NodeCapabilities capabilities) {
		ipmiNodeCapabilities = capabilities;
	}

	public void setIsNmSupportsThermalStats(boolean supported) {
		nmSupportsThermalStats = supported;
	}

	public String getNmVersion() {
		return nmVersion;
	}

	public String getBmcIp() {
		return ipmi.getAddress();
	}

	/** Asks the BMC for its NM version and waits for it; false where the BMC has no NM. */
	public boolean scanNmSdr() {
		try {
			IpmiPayloadResponse response = ipmi.send(AsyncIpmiInterface.command(GET_VERSION, IANA)).join();
			response.verifySuccessfulCompletion();
			byte[] data = response.getAddData();
			nmVersion = new String(data, IANA.length, data.length - IANA.length, StandardCharsets.US_ASCII);
			return true;
		} catch (Exception e) {
			PluginLogger.warn("No Node Manager at " + getBmcIp() + ": " + e.getMessage());
			return false;
		}
	}

	public void getNodeManagerCapabilities(byte trigger, NodeCommEventHandler h) {
		getNodeManagerCapabilities(trigger, (byte) 0, h);
	}

	/** Hands h the whole answer, whose data is the IANA and 18 bytes where the BMC supports this domain and trigger. */
	public void getNodeManagerCapabilities(byte trigger, byte domain, NodeCommEventHandler h) {
		ipmi.request(GET_CAPABILITIES, withIana(domain, trigger), h, response -> response);
	}

	/** Sends one NM request; reply gets the answer's data after the IANA. */
	public void sendNmRequest(int command, byte[] data, NodeCommEventHandler h, Reply<byte[]> reply) {
		ipmi.request(command, withIana(data), h, response -> reply.decode(Arrays.copyOfRange(response.getAddData(), IANA.length, response.getAddDataLength())));
	}

	private static byte[] withIana(byte... data) {
		byte[] request = Arrays.copyOf(IANA, IANA.length + data.length);
		System.arraycopy(data, 0, request, IANA.length, data.length);
		return request;
	}
}
