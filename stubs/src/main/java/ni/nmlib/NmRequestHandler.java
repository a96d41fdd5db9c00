// Helper of the Node Manager stand-ins: one NM request whose decoded answer, or failure, goes to
// the handler. Values are little-endian, as on the wire.
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ni.ipmilib.AsyncIpmiInterface;
import ni.ipmilib.AsyncIpmiInterface.Reply;

public class NmRequestHandler {
	private final NodeCommEventHandler handler;
	private final Nm20Commands commands;
	private final int command;
	private final Reply<byte[]> reply;
	private final byte[] data;

	protected NmRequestHandler(NodeCommEventHandler handler, Nm20Commands commands, int command, Reply<byte[]> reply, byte... data) {
		this.handler = handler;
		this.commands = commands;
		this.command = command;
		this.reply = reply;
		this.data = data;
	}

	public int start() {
		commands.sendNmRequest(command, data, handler, reply);
		return 0;
	}

	protected static Object done(byte[] answer) {
		return null;
	}

	protected static Object reading(byte[] answer) {
		return AsyncIpmiInterface.word(answer, 0);
	}

	protected static Object policy(byte[] answer) {
		ByteBuffer buffer = buffer(answer);
		ControlPolicy policy = new ControlPolicy();
		policy.powerLimit = buffer.getShort() & 0xFFFF;
		policy.correctionTimeInMs = buffer.getInt();
		return policy;
	}

	protected static Object range(byte[] answer) {
		ByteBuffer buffer = buffer(answer);
		PowerDrawRange range = new PowerDrawRange();
		range.minPower = buffer.getShort() & 0xFFFF;
		range.maxPower = buffer.getShort() & 0xFFFF;
		return range;
	}

	/** Domain, power limit (2 bytes), correction time (4 bytes). */
	protected static byte[] policyData(byte domain, ControlPolicy policy) {
		return buffer(new byte[7]).put(domain).putShort((short) policy.powerLimit).putInt(policy.correctionTimeInMs).array();
	}

	/** Domain, minimum and maximum power (2 bytes each). */
	protected static byte[] rangeData(byte domain, PowerDrawRange range) {
		return buffer(new byte[5]).put(domain).putShort((short) range.minPower).putShort((short) range.maxPower).array();
	}

	/** Domain, kind, period (2 bytes). */
	protected static byte[] periodData(byte domain, byte kind, int period) {
		return buffer(new byte[4]).put(domain).put(kind).putShort((short) period).array();
	}

	private static ByteBuffer buffer(byte[] bytes) {
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}
}
