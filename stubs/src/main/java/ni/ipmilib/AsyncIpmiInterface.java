// Stand-in for the IPMI library's asynchronous BMC connection. It speaks a plain UDP framing to the
// BMC stand-in with no RMCP+ crypto: the cipher suite and key are kept, not used. Every answer
// reaches its handler on this connection's callback thread.
package ni.ipmilib;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import ni.ipmilib.utils.IpmiPayloadRequest;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class AsyncIpmiInterface {
	/** Frame types. A frame is: type, session id (4 bytes), sequence, status (0 = accepted), payload. */
	public static final byte OPEN_SESSION = 1, CLOSE_SESSION = 2, REQUEST = 3, EVENT = 4;

	/** Commands as netFn << 8 | cmd. */
	public static final int GET_CHASSIS_STATUS = 0x0001, CHASSIS_CONTROL = 0x0002, PLATFORM_EVENT = 0x0402,
			GET_SENSOR_READING = 0x042D, GET_SYSTEM_INFO = 0x0659, GET_SEL_INFO = 0x0A40, DELETE_SEL_ENTRY = 0x0A46,
			SET_LAN_CONFIG = 0x0C01, GET_LAN_CONFIG = 0x0C02, GET_POWER_READING = 0x2C02, GET_TEMPERATURE = 0x2C10,
			GET_CAPABILITY_LIST = 0x3201;
	/** Parameters of GET_LAN_CONFIG, SET_LAN_CONFIG and GET_SYSTEM_INFO. */
	public static final byte MAC_ADDRESS_PARAM = 5, DESTINATION_PARAM = 19, DEVICE_MODEL_PARAM = 2;
	/** Chassis control actions. */
	public static final byte POWER_DOWN = 0, POWER_UP = 1, SOFT_SHUTDOWN = 5;
	/** The test event: generator, event message revision, sensor type (system event), sensor, event type, data. */
	public static final byte[] TEST_EVENT = {0x41, 0x04, 0x12, 0x01, 0x6F, 0x00, (byte) 0xFF, (byte) 0xFF};

	private static final byte BMC_ADDRESS = 0x20, REQUESTER_ADDRESS = (byte) 0x81;

	/** Turns a successful answer into the result a handler receives. */
	public interface Reply<T> {
		Object decode(T answer) throws Exception;
	}

	private DatagramSocket socket;
	private volatile SocketAddress bmc;
	private volatile int timeout = 3;
	private String user = "", password = "", key = "";
	private int cipherSuite = -1;
	private volatile int session;
	private byte sequence;
	private volatile NodeCapabilities capabilities = new NodeCapabilities();
	private final Map<Byte, CompletableFuture<byte[]>> pending = new ConcurrentHashMap<>();
	private final Map<NodeCommEventHandler, Set<NodeCapabilityType>> eventHandlers = new ConcurrentHashMap<>();
	private final ExecutorService callbacks = Executors.newSingleThreadExecutor(task -> daemon(task, "ipmi-callbacks"));

	public synchronized void init(String address, String port) throws PluginInitializationException {
		try {
			if (address == null || address.isEmpty()) {
				throw new IOException("no address");
			}
			bmc = new InetSocketAddress(InetAddress.getByName(address), Integer.parseInt(port));
			if (socket == null) {
				socket = new DatagramSocket();
				daemon(this::receive, "ipmi-receiver").start();
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new PluginInitializationException("Cannot use BMC address " + address + ":" + port + ": " + e.getMessage());
		}
	}

	public String getAddress() {
		return String.valueOf(bmc);
	}

	public void setTimeout(int seconds) {
		timeout = seconds;
	}

	public void setAuthenticationParams(String address, String user, String password, String key) {
		this.user = user;
		this.password = password;
		this.key = key;
	}

	public void setAuthenticationParams(String address, String user, String password, String key, int cipherSuite) {
		setAuthenticationParams(address, user, password, key);
		this.cipherSuite = cipherSuite;
	}

	public void connect(NodeCommEventHandler h) {
		byte[] credentials = (user + "\0" + password).getBytes(StandardCharsets.UTF_8);
		deliver(exchange(OPEN_SESSION, seq -> credentials), h, payload -> {
			session = ByteBuffer.wrap(payload).getInt();
			return null;
		});
	}

	public void disconnect(NodeCommEventHandler h) {
		if (session == 0) {
			deliver(CompletableFuture.completedFuture(null), h, none -> null);
			return;
		}
		deliver(exchange(CLOSE_SESSION, seq -> new byte[0]), h, payload -> {
			session = 0;
			return null;
		});
	}

	/** The answer whatever its completion code; only a failed exchange is an error. */
	public void sendRequestGetResponse(IpmiPayloadRequest request, NodeCommEventHandler h) {
		deliver(send(request), h, response -> response);
	}

	public CompletableFuture<IpmiPayloadResponse> send(IpmiPayloadRequest request) {
		return exchange(REQUEST, request::encode).thenApply(IpmiPayloadResponse::new);
	}

	/** Sends one command to the BMC itself; an error completion reaches h as PluginOperationFailedException. */
	public void request(int command, byte[] data, NodeCommEventHandler h, Reply<IpmiPayloadResponse> reply) {
		deliver(send(command(command, data)), h, response -> {
			response.verifySuccessfulCompletion();
			return reply.decode(response);
		});
	}

	/** A request to the BMC itself. */
	public static IpmiPayloadRequest command(int command, byte[] data) {
		return IpmiPayloadRequest.genCommand(BMC_ADDRESS, (byte) 0, (byte) (command >> 8), REQUESTER_ADDRESS, (byte) 0, (byte) command, data);
	}

	public void getNodeCapabilities(NodeCommEventHandler h) {
		request(GET_CAPABILITY_LIST, null, h, response -> {
			NodeCapabilities list = new NodeCapabilities();
			for (String name : new String(response.getAddData(), StandardCharsets.US_ASCII).split(",")) {
				if (!name.isEmpty()) {
					list.addCapability(NodeCapabilityType.valueOf(name));
				}
			}
			capabilities = list;
			return list;
		});
	}

	/** Whether the capability list the BMC gave last holds this sensor type. */
	public boolean isSensorExisting(NodeCapabilityType type) {
		return capabilities.isCapabilitySupported(type);
	}

	public void getMeasurement(NodeCapabilityType type, NodeCommEventHandler h) {
		switch (type) {
		case INSTANT_POWER:
			request(GET_POWER_READING, null, h, response -> word(response.getAddData(), 0));
			break;
		case THERMAL:
			request(GET_TEMPERATURE, null, h, response -> word(response.getAddData(), 0));
			break;
		case MONITORING_SEL_STATUS:
			request(GET_SEL_INFO, null, h, response -> word(response.getAddData(), 0));
			break;
		case MONITORING_SYSTEM_ON_STATUS:
			request(GET_CHASSIS_STATUS, null, h, response -> (response.getAddData()[0] & 1) != 0 ? SystemOnStatusData.ON : SystemOnStatusData.OFF);
			break;
		default:
			deliver(CompletableFuture.failedFuture(new PluginUnsupportedOperationException("No measurement of " + type)), h, none -> null);
		}
	}

	public void getSensorReading(int sensorNumber, NodeCommEventHandler h) {
		request(GET_SENSOR_READING, new byte[] {(byte) sensorNumber}, h, response -> response.getAddData()[0] & 0xFF);
	}

	public void getMacAddress(NodeCommEventHandler h) {
		request(GET_LAN_CONFIG, new byte[] {MAC_ADDRESS_PARAM}, h, response -> {
			StringBuilder mac = new StringBuilder();
			for (byte b : response.getAddData()) {
				mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02x", b));
			}
			return mac.toString();
		});
	}

	public void getDeviceModel(NodeCommEventHandler h) {
		request(GET_SYSTEM_INFO, new byte[] {DEVICE_MODEL_PARAM}, h, response -> new String(response.getAddData(), StandardCharsets.US_ASCII));
	}

	public void setNodePowerOnOffStatus(SystemOnStatusData status, boolean softShutdown, NodeCommEventHandler h) {
		byte action = status == SystemOnStatusData.ON ? POWER_UP : softShutdown ? SOFT_SHUTDOWN : POWER_DOWN;
		request(CHASSIS_CONTROL, new byte[] {action}, h, response -> null);
	}

	/** From now on h receives each platform event of these types that the BMC sends here. */
	public void registerOnEvents(NodeCapabilityType[] types, NodeCommEventHandler h) {
		eventHandlers.computeIfAbsent(h, handler -> ConcurrentHashMap.newKeySet()).addAll(Arrays.asList(types));
	}

	public void deregisterOnEvents(NodeCapabilityType[] types, NodeCommEventHandler h) {
		eventHandlers.getOrDefault(h, ConcurrentHashMap.newKeySet()).removeAll(Arrays.asList(types));
	}

	public void sendTestPlatformEvent(NodeCommEventHandler h) {
		request(PLATFORM_EVENT, TEST_EVENT, h, response -> null);
	}

	/** Frees the SEL entry an event took; strEventData is the event's record id. */
	public void recycleNodeEventResource(String strEventData, NodeCommEventHandler h) {
		int recordId;
		try {
			recordId = Integer.parseInt(strEventData);
		} catch (NumberFormatException e) {
			deliver(CompletableFuture.failedFuture(new PluginIllegalArgumentException("Not a record id: " + strEventData)), h, none -> null);
			return;
		}
		request(DELETE_SEL_ENTRY, new byte[] {(byte) recordId, (byte) (recordId >> 8)}, h, response -> null);
	}

	public void clearNodeEventsDestinationAddress(NodeCommEventHandler h) {
		request(SET_LAN_CONFIG, new byte[] {DESTINATION_PARAM}, h, response -> null);
	}

	/** True while the BMC sends its events to this address. */
	public void verifyEventRoute(InetAddress localAddress, NodeCommEventHandler h) {
		request(GET_LAN_CONFIG, new byte[] {DESTINATION_PARAM}, h, response -> Arrays.equals(response.getAddData(), localAddress.getAddress()));
	}

	/** Decodes a 16-byte SEL record: record id, type, time stamp, generator, revision, sensor type, sensor, event. */
	public PlatformEventData parsePlatformEvent(byte[] rawEvent) throws PluginIllegalArgumentException {
		if (rawEvent == null || rawEvent.length < 16) {
			throw new PluginIllegalArgumentException("A platform event is a 16-byte SEL record");
		}
		PlatformEventData event = new PlatformEventData();
		event.recordId = word(rawEvent, 0);
		event.sensorNumber = rawEvent[11] & 0xFF;
		switch (rawEvent[10]) {
		case 0x04: event.eventType = NodeCapabilityType.FAN_EVENT; break;
		case 0x07: event.eventType = NodeCapabilityType.PROCESSOR_THERMAL_TRIP; break;
		case 0x08: event.eventType = NodeCapabilityType.POWER_SUPPLY_EVENT; break;
		case 0x09: event.eventType = NodeCapabilityType.POWER_UNIT_EVENT; break;
		case 0x12: event.eventType = NodeCapabilityType.TEST_EVENT; break;
		case (byte) 0xDC: event.eventType = NodeCapabilityType.POWER_POLICY_LIMITS_EVENT; break;
		default: break;
		}
		return event;
	}

	/** A little-endian 16-bit value. */
	public static int word(byte[] data, int index) {
		return data[index] & 0xFF | (data[index + 1] & 0xFF) << 8;
	}

	public static byte[] frame(byte type, int session, byte seq, byte status, byte[] payload) {
		return ByteBuffer.allocate(7 + payload.length).put(type).putInt(session).put(seq).put(status).put(payload).array();
	}

	private synchronized CompletableFuture<byte[]> exchange(byte type, Function<Byte, byte[]> payload) {
		CompletableFuture<byte[]> answer = new CompletableFuture<>();
		if (socket == null) {
			answer.completeExceptionally(new PluginCommunicationException("The BMC address is not initialised"));
			return answer;
		}
		byte seq = sequence++;
		pending.put(seq, answer);
		answer.orTimeout(timeout, TimeUnit.SECONDS).whenComplete((value, e) -> pending.remove(seq, answer));
		try {
			byte[] frame = frame(type, session, seq, (byte) 0, payload.apply(seq));
			socket.send(new DatagramPacket(frame, frame.length, bmc));
		} catch (IOException e) {
			answer.completeExceptionally(new PluginCommunicationException(e.toString()));
		}
		return answer;
	}

	/** Hands the decoded answer, or the failure, to h on the callback thread. */
	private <T> void deliver(CompletableFuture<T> answer, NodeCommEventHandler h, Reply<T> reply) {
		answer.whenCompleteAsync((value, failure) -> {
			Throwable error = failure instanceof CompletionException ? failure.getCause() : failure;
			Object result = null;
			if (error instanceof TimeoutException) {
				error = new PluginCommunicationException("No answer from " + bmc + " within " + timeout + " s");
			} else if (error == null) {
				try {
					result = reply.decode(value);
				} catch (Exception e) {
					error = e;
				}
			}
			callback(h, result, error);
		}, callbacks);
	}

	private static void callback(NodeCommEventHandler h, Object result, Throwable error) {
		try {
			h.handleEvent(result, error);
		} catch (RuntimeException e) {
			PluginLogger.error("Event handler failed: " + e);
		}
	}

	private void receive() {
		byte[] buffer = new byte[1500];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			ByteBuffer frame = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
			byte type = frame.get();
			frame.getInt();
			byte seq = frame.get();
			byte status = frame.get();
			byte[] payload = new byte[frame.remaining()];
			frame.get(payload);
			if (type == EVENT) {
				onEvent(payload);
				continue;
			}
			CompletableFuture<byte[]> answer = pending.remove(seq);
			if (answer == null) {
				continue;
			}
			if (status == 0) {
				answer.complete(payload);
			} else {
				answer.completeExceptionally(new PluginCommunicationException(new String(payload, StandardCharsets.UTF_8)));
			}
		}
	}

	private void onEvent(byte[] rawEvent) {
		try {
			PlatformEventData event = parsePlatformEvent(rawEvent);
			eventHandlers.forEach((h, types) -> {
				if (event.eventType != null && types.contains(event.eventType)) {
					callbacks.execute(() -> callback(h, event, null));
				}
			});
		} catch (PluginIllegalArgumentException e) {
			PluginLogger.warn("Dropped an event from " + bmc + ": " + e.getMessage());
		}
	}

	private static Thread daemon(Runnable task, String name) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		return thread;
	}
}
