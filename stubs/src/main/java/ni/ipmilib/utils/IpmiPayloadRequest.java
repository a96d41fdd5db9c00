// Stand-in for the IPMI library's request message: holds and encodes one IPMB request.
package ni.ipmilib.utils;

public class IpmiPayloadRequest {
	public static final byte APP_NET_FN = 0x06;
	public static final byte SEND_MESSAGE = 0x34;

	private byte rsAddr, rsLun, netFn, rqAddr, rqLun, cmd;
	private byte[] data = new byte[0];

	protected IpmiPayloadRequest() {
	}

	public static IpmiPayloadRequest genCommand(byte rsAddr, byte rsLun, byte netFn, byte rqAddr, byte rqLun, byte cmd, byte[] data) {
		IpmiPayloadRequest request = new IpmiPayloadRequest();
		request.rsAddr = rsAddr;
		request.rsLun = rsLun;
		request.netFn = netFn;
		request.rqAddr = rqAddr;
		request.rqLun = rqLun;
		request.cmd = cmd;
		if (data != null) {
			request.data = data;
		}
		return request;
	}

	/** Bridges the request: the BMC sends its encoded message on to the given channel. */
	public static IpmiPayloadRequest commandSendMessage(IpmiPayloadRequest request, byte channel) {
		byte[] inner = request.encode((byte) 0);
		byte[] data = new byte[inner.length + 1];
		data[0] = channel;
		System.arraycopy(inner, 0, data, 1, inner.length);
		return genCommand((byte) 0x20, (byte) 0, APP_NET_FN, request.rqAddr, request.rqLun, SEND_MESSAGE, data);
	}

	public byte getNetFn() {
		return netFn;
	}

	public byte getCommand() {
		return cmd;
	}

	public byte[] getData() {
		return data;
	}

	/** IPMB layout: rsAddr, netFn/rsLun, checksum, rqAddr, rqSeq/rqLun, cmd, data, checksum. */
	public byte[] encode(byte seq) {
		byte[] message = new byte[7 + data.length];
		message[0] = rsAddr;
		message[1] = (byte) (netFn << 2 | rsLun & 3);
		message[2] = checksum(message, 0, 2);
		message[3] = rqAddr;
		message[4] = (byte) (seq << 2 | rqLun & 3);
		message[5] = cmd;
		System.arraycopy(data, 0, message, 6, data.length);
		message[message.length - 1] = checksum(message, 3, message.length - 1);
		return message;
	}

	/** Decodes an IPMB request, as the receiving side does. */
	public static IpmiPayloadRequest decode(byte[] message) {
		byte[] data = new byte[message.length - 7];
		System.arraycopy(message, 6, data, 0, data.length);
		return genCommand(message[0], (byte) (message[1] & 3), (byte) ((message[1] & 0xFF) >> 2), message[3], (byte) (message[4] & 3), message[5], data);
	}

	/** Two's complement checksum: the covered bytes and the checksum add up to zero. */
	static byte checksum(byte[] message, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += message[i];
		}
		return (byte) -sum;
	}
}
