// Stand-in for the IPMI library's response message: decodes one IPMB response.
package ni.ipmilib.utils;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

public class IpmiPayloadResponse {
	private final byte netFn, cmd, completionCode;
	private final byte[] addData;

	/** IPMB layout: rqAddr, netFn/rqLun, checksum, rsAddr, rqSeq/rsLun, cmd, completion code, data, checksum. */
	public IpmiPayloadResponse(byte[] message) {
		netFn = (byte) ((message[1] & 0xFF) >> 2);
		cmd = message[5];
		completionCode = message[6];
		addData = new byte[message.length - 8];
		System.arraycopy(message, 7, addData, 0, addData.length);
	}

	/** Encodes the response to a request, as the answering side does: answer is the completion code and data. */
	public static byte[] encode(IpmiPayloadRequest request, byte[] requestMessage, byte[] answer) {
		byte[] message = new byte[7 + answer.length];
		message[0] = requestMessage[3];
		message[1] = (byte) ((request.getNetFn() | 1) << 2 | requestMessage[4] & 3);
		message[2] = IpmiPayloadRequest.checksum(message, 0, 2);
		message[3] = requestMessage[0];
		message[4] = (byte) (requestMessage[4] & 0xFC | requestMessage[1] & 3);
		message[5] = request.getCommand();
		System.arraycopy(answer, 0, message, 6, answer.length);
		message[message.length - 1] = IpmiPayloadRequest.checksum(message, 3, message.length - 1);
		return message;
	}

	public void verifySuccessfulCompletion() throws PluginOperationFailedException {
		if (completionCode != 0) {
			throw new PluginOperationFailedException(String.format("Command 0x%02X failed with completion code 0x%02X", cmd, completionCode));
		}
	}

	public byte[] getAddData() {
		return addData;
	}

	public int getAddDataLength() {
		return addData.length;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(String.format("netFn 0x%02X cmd 0x%02X cc 0x%02X data", netFn, cmd, completionCode));
		for (byte b : addData) {
			text.append(String.format(" %02X", b));
		}
		return text.toString();
	}
}
