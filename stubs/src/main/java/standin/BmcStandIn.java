// Stand-in for a server's BMC, with its PTAS agent and Node Manager: a small UDP server on a
// loopback address that answers the IPMI stand-in's frames from bmc.properties and from what
// earlier requests set. Usage: BmcStandIn [loopback address [port]], 127.0.0.1 and 623 by default.
package standin;

import static ni.ipmilib.AsyncIpmiInterface.*;
import static prilerel.PtasConstants.*;
import static prilerel.PtasPayloadRequest.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import ni.ipmilib.utils.IpmiPayloadRequest;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm20Commands;

public class BmcStandIn implements Runnable {
	/** Completion codes. */
	static final int POLICY_NOT_PRESENT = 0x80, INVALID_COMMAND = 0xC1, OUT_OF_RANGE = 0xC9, NOT_PRESENT = 0xCB,
			INVALID_DATA = 0xCC, NOT_IN_THIS_STATE = 0xD5;
	static final int MIN_PERIOD = 1, MAX_PERIOD = 3600, MIN_CORRECTION_MS = 1000, MAX_CORRECTION_MS = 600000;

	private final DatagramSocket socket;
	private final Properties settings;
	private final ByteBuffer out = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
	private final Map<Integer, InetSocketAddress> sessions = new HashMap<>();
	private int lastSession;
	private byte ptasState = PTAS_STATE_UNINITIALIZED;
	private byte sid, lastSid;
	private byte[] loadFactors;
	private boolean powerOn;
	private byte[] destination = new byte[0];
	private final Map<Integer, Integer> periods = new HashMap<>();
	private final Map<Byte, byte[]> policies = new HashMap<>();
	private final Map<Byte, int[]> drawRanges = new HashMap<>();
	private final TreeMap<Integer, byte[]> sel = new TreeMap<>();
	private int lastRecord;

	public BmcStandIn(String address, int port, Properties settings) throws IOException {
		InetAddress local = InetAddress.getByName(address);
		if (!local.isLoopbackAddress()) {
			throw new IOException(address + " is not a loopback address");
		}
		this.socket = new DatagramSocket(port, local);
		this.settings = settings;
		this.powerOn = Boolean.parseBoolean(settings.getProperty("power.on"));
		this.loadFactors = bytes(numbers("load.factors"));
	}

	public static Properties defaults() throws IOException {
		Properties settings = new Properties();
		try (InputStream in = BmcStandIn.class.getResourceAsStream("bmc.properties")) {
			settings.load(in);
		}
		return settings;
	}

	public static void main(String[] args) throws IOException {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 623;
		BmcStandIn bmc = new BmcStandIn(address, port, defaults());
		System.out.println("BMC stand-in answering on " + address + ":" + bmc.getPort());
		bmc.run();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** Answers on a daemon thread until close. */
	public BmcStandIn start() {
		Thread thread = new Thread(this, "bmc-stand-in");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void close() {
		socket.close();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1500];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				handle(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()), (InetSocketAddress) packet.getSocketAddress());
			} catch (IOException | RuntimeException e) {
				if (!socket.isClosed()) {
					System.err.println("BMC stand-in: " + e);
				}
			}
		}
	}

	private void handle(ByteBuffer frame, InetSocketAddress peer) throws IOException {
		byte type = frame.get();
		int session = frame.getInt();
		byte seq = frame.get();
		frame.get();
		byte[] payload = new byte[frame.remaining()];
		frame.get(payload);
		if (type == OPEN_SESSION) {
			String[] credentials = new String(payload, StandardCharsets.UTF_8).split("\0", -1);
			if (credentials.length != 2 || !credentials[0].equals(settings.getProperty("user")) || !credentials[1].equals(settings.getProperty("password"))) {
				refuse(type, seq, "Session refused: wrong user or password", peer);
				return;
			}
			sessions.put(++lastSession, peer);
			send(frame(type, lastSession, seq, (byte) 0, ByteBuffer.allocate(4).putInt(lastSession).array()), peer);
		} else if (!peer.equals(sessions.get(session))) {
			refuse(type, seq, "Refused: no open session " + session, peer);
		} else if (type == CLOSE_SESSION) {
			sessions.remove(session);
			send(frame(type, session, seq, (byte) 0, new byte[0]), peer);
		} else if (type == REQUEST) {
			IpmiPayloadRequest request = IpmiPayloadRequest.decode(payload);
			ByteBuffer answer;
			try {
				answer = answer(request.getNetFn(), request.getCommand(), request.getData());
			} catch (RuntimeException e) {
				answer = fail(INVALID_DATA);
			}
			send(frame(type, session, seq, (byte) 0, IpmiPayloadResponse.encode(request, payload, Arrays.copyOf(out.array(), answer.position()))), peer);
		}
	}

	private void refuse(byte type, byte seq, String reason, InetSocketAddress peer) throws IOException {
		send(frame(type, 0, seq, (byte) 1, reason.getBytes(StandardCharsets.UTF_8)), peer);
	}

	private void send(byte[] frame, InetSocketAddress peer) throws IOException {
		socket.send(new DatagramPacket(frame, frame.length, peer));
	}

	private ByteBuffer answer(byte netFn, byte command, byte[] data) throws IOException {
		if (netFn == PTAS_NET_FN) {
			return ptas(command, data);
		}
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		int code = netFn << 8 | command & 0xFF;
		if (netFn == Nm20Commands.GET_VERSION >> 8) {
			byte[] iana = new byte[Nm20Commands.IANA.length];
			in.get(iana);
			return Arrays.equals(iana, Nm20Commands.IANA) ? nodeManager(code, in) : fail(INVALID_DATA);
		}
		switch (code) {
		case GET_CAPABILITY_LIST:
			return ok().put(text("capabilities"));
		case GET_CHASSIS_STATUS:
			// Only the power-state byte is answered here, while the IPMI Get Chassis Status
			// response also carries the last power event and the miscellaneous chassis state
			// bytes.
			return ok().put((byte) (powerOn ? 1 : 0));
		case CHASSIS_CONTROL:
			powerOn = data[0] == POWER_UP;
			return ok();
		case GET_SENSOR_READING:
			String reading = settings.getProperty("sensor." + (data[0] & 0xFF));
			// Only the reading byte is answered here, while the IPMI Get Sensor Reading response
			// also carries at least one sensor status byte after the reading.
			return reading == null ? fail(NOT_PRESENT) : ok().put((byte) Integer.parseInt(reading));
		case GET_SYSTEM_INFO:
			return ok().put(text("device.model"));
		case GET_LAN_CONFIG:
			// The first data byte is taken as the parameter selector, with no channel byte before
			// it and no parameter revision byte in the answer as in IPMI Get LAN Configuration
			// Parameters; any parameter other than the MAC address answers the stored event
			// destination.
			return data[0] == MAC_ADDRESS_PARAM ? ok().put(macAddress()) : ok().put(destination);
		case SET_LAN_CONFIG:
			// The parameter byte is ignored here, so any Set LAN Configuration request stores the
			// rest of its data as the event destination.
			destination = Arrays.copyOfRange(data, 1, data.length);
			return ok();
		case GET_POWER_READING:
			return ok().putShort((short) number("power.0"));
		case GET_TEMPERATURE:
			return ok().putShort((short) number("inlet.temperature"));
		case GET_SEL_INFO:
			// Only the entry count is answered here, while the IPMI Get SEL Info response puts the
			// SEL version before it and the free space, timestamps and operation support after it.
			return ok().putShort((short) sel.size());
		case DELETE_SEL_ENTRY:
			// The record id is read from the first two data bytes and no reservation is checked;
			// the IPMI Delete SEL Entry request puts a reservation id before the record id, and
			// its response returns the deleted record's id.
			return sel.remove(word(data, 0)) == null ? fail(NOT_PRESENT) : ok();
		case PLATFORM_EVENT:
			addEvent(data);
			return ok();
		default:
			return fail(INVALID_COMMAND);
		}
	}

	private ByteBuffer ptas(byte command, byte[] data) {
		switch (command) {
		case PTAS_GET_CAPAB:
			return ok().put((byte) number("ptas.capabilities"));
		case PTAS_GET_STATE:
			return ok().put(ptasState);
		case PTAS_INIT:
			ptasState = PTAS_STATE_INITIALIZED;
			sid = 0;
			return ok();
		case PTAS_START_AGENT:
			if (ptasState != PTAS_STATE_INITIALIZED) {
				return fail(NOT_IN_THIS_STATE);
			}
			ptasState = PTAS_STATE_RUNNING;
			sid = ++lastSid == 0 ? ++lastSid : lastSid;
			return ok().put(sid);
		case PTAS_DEINIT:
			ptasState = PTAS_STATE_UNINITIALIZED;
			sid = 0;
			return ok();
		default:
			break;
		}
		if (ptasState != PTAS_STATE_RUNNING || data[0] != sid) {
			return fail(INVALID_DATA);
		}
		switch (command) {
		case PTAS_GET_DATA:
			return cupsData(data[1]);
		case PTAS_GET_LOAD_FACTORS:
			return ok().put(loadFactors);
		case PTAS_SET_LOAD_FACTORS:
			loadFactors = Arrays.copyOfRange(data, 1, 5);
			return ok();
		case PTAS_STOP_AGENT:
			ptasState = PTAS_STATE_INITIALIZED;
			sid = 0;
			return ok();
		default:
			return fail(INVALID_COMMAND);
		}
	}

	private ByteBuffer cupsData(byte type) {
		long[] cups = numbers("cups.static");
		long[] used = numbers("cups.used");
		switch (type) {
		case PTAS_CUPSDATA_STATIC:
			ByteBuffer answer = ok().put((byte) cups[0]).putShort((short) cups[1]);
			for (int i = 2; i < cups.length; i++) {
				answer.putInt((int) cups[i]);
			}
			return answer;
		case PTAS_CUPSDATA_DYNAMIC:
			answer = ok();
			for (long value : used) {
				answer.putInt((int) value);
			}
			long[] fan = numbers("fan");
			return answer.put((byte) number("inlet.temperature")).put((byte) number("outlet.temperature"))
					.put((byte) number("airflow")).put((byte) fan[0]).put((byte) fan[1]);
		case PTAS_CUPSDATA_VALUE:
			// Each usage as a percentage of its maximum, CPU and memory in millionths, weighted by the load factors.
			long[] percent = {used[0] / 10000 / cups[3], used[1] / 10000 / cups[6], used[2] * 100 / cups[8], used[3] * 100 / cups[10]};
			long weighted = 0;
			for (int i = 0; i < percent.length; i++) {
				weighted += percent[i] * (loadFactors[i] & 0xFF);
			}
			return ok().put((byte) (weighted / 100));
		default:
			return fail(INVALID_DATA);
		}
	}

	private ByteBuffer nodeManager(int command, ByteBuffer in) {
		byte domain = in.hasRemaining() ? in.get() : 0;
		switch (command) {
		case Nm20Commands.GET_VERSION:
			return text("nm.version").length == 0 ? fail(INVALID_COMMAND) : nm().put(text("nm.version"));
		case Nm20Commands.GET_CAPABILITIES:
			byte trigger = in.get();
			if (!Arrays.asList(settings.getProperty("nm.capabilities").split(",")).contains(domain + ":" + trigger)) {
				return fail(INVALID_DATA);
			}
			int[] range = drawRange(domain);
			return nm().put((byte) 16).putShort((short) range[1]).putShort((short) range[0]).putInt(MIN_CORRECTION_MS)
					.putInt(MAX_CORRECTION_MS).putShort((short) MIN_PERIOD).putShort((short) MAX_PERIOD).put(domain);
		case Nm20Commands.GET_READING:
			byte what = in.get();
			String key = what == Nm20Commands.POWER ? "power." + domain : what == Nm20Commands.AVERAGE_POWER ? "power.average"
					: what == Nm20Commands.INLET_TEMPERATURE ? "inlet.temperature" : what == Nm20Commands.OUTLET_TEMPERATURE ? "outlet.temperature" : "airflow";
			return settings.getProperty(key) == null ? fail(INVALID_DATA) : nm().putShort((short) number(key));
		case Nm20Commands.GET_PERIOD:
			byte kind = in.get();
			int period = periods.getOrDefault(domain << 8 | kind, (int) number(kind == Nm20Commands.POWER_PERIOD ? "power.period" : "thermal.period"));
			return nm().putShort((short) period);
		case Nm20Commands.SET_PERIOD:
			int periodKey = domain << 8 | in.get();
			period = in.getShort() & 0xFFFF;
			if (period < MIN_PERIOD || period > MAX_PERIOD) {
				return fail(OUT_OF_RANGE);
			}
			periods.put(periodKey, period);
			return nm();
		case Nm20Commands.REMOVE_PERIOD:
			periods.remove(domain << 8 | in.get());
			return nm();
		case Nm20Commands.SET_POLICY:
			byte[] policy = new byte[6];
			in.get(policy);
			policies.put(domain, policy);
			return nm();
		case Nm20Commands.GET_POLICY:
			return policies.containsKey(domain) ? nm().put(policies.get(domain)) : fail(POLICY_NOT_PRESENT);
		case Nm20Commands.REMOVE_POLICY:
			return policies.remove(domain) == null ? fail(POLICY_NOT_PRESENT) : nm();
		case Nm20Commands.CLEAR_POLICIES:
			policies.clear();
			return nm();
		case Nm20Commands.SET_DRAW_RANGE:
			int min = in.getShort() & 0xFFFF, max = in.getShort() & 0xFFFF;
			if (min > max) {
				return fail(OUT_OF_RANGE);
			}
			drawRanges.put(domain, new int[] {min, max});
			return nm();
		case Nm20Commands.GET_DRAW_RANGE:
			range = drawRange(domain);
			return nm().putShort((short) range[0]).putShort((short) range[1]);
		case Nm20Commands.DISABLE_CORE:
			return (domain & 0xFF) < number("cores") ? nm() : fail(OUT_OF_RANGE);
		default:
			return fail(INVALID_COMMAND);
		}
	}

	/** Keeps the event as a 16-byte SEL record and sends it to each session at the event destination. */
	private void addEvent(byte[] event) throws IOException {
		byte[] record = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) ++lastRecord).put((byte) 2)
				.putInt((int) (System.currentTimeMillis() / 1000)).put(event[0]).put((byte) 0).put(event, 1, 7).array();
		sel.put(lastRecord, record);
		for (Map.Entry<Integer, InetSocketAddress> session : sessions.entrySet()) {
			if (Arrays.equals(session.getValue().getAddress().getAddress(), destination)) {
				send(frame(EVENT, session.getKey(), (byte) 0, (byte) 0, record), session.getValue());
			}
		}
	}

	private int[] drawRange(byte domain) {
		return drawRanges.computeIfAbsent(domain, d -> Arrays.stream(numbers("power.range." + d)).mapToInt(n -> (int) n).toArray());
	}

	private byte[] macAddress() {
		String[] parts = settings.getProperty("mac.address").split(":");
		byte[] mac = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			mac[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return mac;
	}

	private ByteBuffer ok() {
		return out.clear().put((byte) 0);
	}

	/** A successful NM answer, led by the IANA. */
	private ByteBuffer nm() {
		return ok().put(Nm20Commands.IANA);
	}

	private ByteBuffer fail(int completionCode) {
		return out.clear().put((byte) completionCode);
	}

	private byte[] text(String key) {
		return settings.getProperty(key, "").getBytes(StandardCharsets.US_ASCII);
	}

	private long number(String key) {
		return Long.parseLong(settings.getProperty(key).trim());
	}

	private long[] numbers(String key) {
		return Arrays.stream(settings.getProperty(key).split(",")).mapToLong(n -> Long.parseLong(n.trim())).toArray();
	}

	private static byte[] bytes(long[] values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}
}
