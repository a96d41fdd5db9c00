/*
 * Builds the plugin's IPMI request payloads. Every builder creates a request with net function
 * PTAS_NET_FN and one of the command codes below, using genCommand with fixed zero bytes in its
 * second and fifth arguments. If the responder address is anything other than 32, the request is
 * then wrapped by commandSendMessage for targetChannelNum. The command codes of the data builders
 * differ only in the bytes they append, and most of those carry the session id (sid) as their
 * first byte.
 */
package prilerel;

import ni.ipmilib.utils.IpmiPayloadRequest;

public class PtasPayloadRequest extends IpmiPayloadRequest {
	/**
	 * Net function given to genCommand by every builder in this class.
	 */
	public static byte PTAS_NET_FN = 0x30;
	public static byte PTAS_EXT_ID = 0x2E;
	
	// General commands	
	public static final byte PTAS_GET_CAPAB = (byte) 0xA1;
	/**
	 * Command codes. PTAS_GET_DATA is shared by three builders, which tell it apart by a selector
	 * byte.
	 */
	public static final byte PTAS_GET_STATE = (byte) 0xA2;
	public static final byte PTAS_INIT = (byte) 0xA3;
	
	// CUPS commands
	public static final byte PTAS_START_AGENT = (byte) 0xA4;
	public static final byte PTAS_GET_DATA = (byte) 0xA5;
	public static final byte PTAS_STOP_AGENT = (byte) 0xA6;
	public static final byte PTAS_DEINIT = (byte) 0xA7;
	public static final byte PTAS_GET_LOAD_FACTORS = (byte) 0xAC;
	public static final byte PTAS_SET_LOAD_FACTORS = (byte) 0xAD;
	
	/**
	 * Takes no request data, so genCommand receives null.
	 */
	public static IpmiPayloadRequest commandGetCapabilities(byte rsAddr, byte rqAddr, byte targetChannelNum) {
		IpmiPayloadRequest ipmiPayloadReq = IpmiPayloadRequest.genCommand(rsAddr, (byte)0, PTAS_NET_FN, rqAddr, (byte)0, PTAS_GET_CAPAB, null);
		
		 // BMC do not perform bridging function to self
		if (rsAddr != 32) {
			// The returned wrapper replaces the plain request, so the caller sends the bridged
			// message and never the inner one on its own.
			ipmiPayloadReq = commandSendMessage(ipmiPayloadReq, targetChannelNum);
		}
		return ipmiPayloadReq;
	}
	
	public static IpmiPayloadRequest commandInitCUPS(byte rsAddr, byte rqAddr, byte targetChannelNum) {
		IpmiPayloadRequest ipmiPayloadReq = IpmiPayloadRequest.genCommand(rsAddr, (byte)0, PTAS_NET_FN, rqAddr, (byte)0, PTAS_INIT, null);
		 // BMC do not perform bridging function to self
		 if (rsAddr != 32) {
				ipmiPayloadReq = commandSendMessage(ipmiPayloadReq, targetChannelNum);
			}
			return ipmiPayloadReq;
	}

	public static IpmiPayloadRequest commandGetCUPSState(byte rsAddr, byte rqAddr, byte targetChannelNum) {
		IpmiPayloadRequest ipmiPayloadReq = IpmiPayloadRequest.genCommand(rsAddr, (byte)0, PTAS_NET_FN, rqAddr, (byte)0, PTAS_GET_STATE, null);
		 // BMC do not perform bridging function to self
		 if (rsAddr != 32) {
				ipmiPayloadReq = commandSendMessage(ipmiPayloadReq, targetChannelNum);
			}
			return ipmiPayloadReq;
	}
	
	/**
	 * The start request carries five fixed bytes and no sid, unlike the data, stop and load-factor
	 * commands, which take sid first.
	 */
	public static IpmiPayloadRequest commandStartCUPS(byte rsAddr, byte rqAddr, byte targetChannelNum) {
		byte[] addData = new byte[5];
		addData[0] = 0; // CUPS static data
		addData[1] = 2; // Default Interval
		addData[2] = (byte) 0xFF; // Storage load factor - 255 for CUPS
		addData[3] = 0x0A; // 10% for low power simulation
		addData[4] = 0x3C; // 60% for high power simulation

		IpmiPayloadRequest ipmiPayloadReq = IpmiPayloadRequest.genCommand(rsAddr, (byte) 0, PTAS_NET_FN, rqAddr,
				(byte) 0, PTAS_START_AGENT, addData);
		if (rsAddr != 32) {
			ipmiPayloadReq = commandSendMessage(ipmiPayloadReq, targetChannelNum);
		}
		return ipmiPayloadReq;
	}
	
	/**
	 * PTAS_GET_DATA serves three builders. The second byte picks static data, dynamic data or the
	 * CUPS value, and the sid comes first.
	 */
	public static IpmiPayloadRequest commandGetStaticCUPS(byte rsAddr, byte rqAddr, byte targetChannelNum, byte sid) {
		// Two bytes of request data, the sid followed by a selector.
		byte[] addData = new byte[2];
		addData[0] = sid;
		addData[1] = PtasConstants.PTAS_CUPSDATA_STATIC;

		IpmiPayloadRequest ipmiPayloadReq = IpmiPayloadRequest.genCommand(rsAddr, (byte)0, PTAS_NET_FN, rqAddr, (byte)0, PTAS_GET_DATA, addData);
		if (rsAddr != 32) {
			ipmiPayloadReq = commandSendMessage(ipmiPayloadReq, targetChannelNum);
		}
		return ipmiPayloadReq;
	}
	
	public static IpmiPayloadRequest commandGetDynamicCUPS(byte rsAddr, byte rqAddr, byte targetChannelNum, byte sid) {
		byte[] addData = new byte[2];
		addData[0] = sid;
		addData[1] = PtasConstants.PTAS_CUPSDATA_DYNAMIC;
		IpmiPayloadRequest ipmiPayloadReq = IpmiPayloadRequest.genCommand(rsAddr, (byte)0, PTAS_NET_FN, rqAddr, (byte)0, PTAS_GET_DATA, addData);
		if (rsAddr != 32) {
			ipmiPayloadReq = commandSendMessage(ipmiPayloadReq, targetChannelNum);
		}
		return ipmiPayloadReq;
	}
	
	public static IpmiPayloadRequest commandGetCUPS(byte rsAddr, byte rqAddr, byte targetChannelNum, byte sid) {
		byte[] addData = new byte[2];
		addData[0] = sid;
		addData[1] = PtasConstants.PTAS_CUPSDATA_VALUE;
		IpmiPayloadRequest ipmiPayloadReq = IpmiPayloadRequest.genCommand(rsAddr, (byte)0, PTAS_NET_FN, rqAddr, (byte)0, PTAS_GET_DATA, addData);
		if (rsAddr != 32) {
			ipmiPayloadReq = commandSendMessage(ipmiPayloadReq, targetChannelNum);
		}
		return ipmiPayloadReq;
	}
	
	/**
	 * Five bytes in a fixed order: sid, then the CPU, memory, storage and network factors. Each
	 * factor is a single byte, so a caller holding an int sends only its low 8 bits.
	 */
	public static IpmiPayloadRequest commandSetLoadfactors(byte rsAddr, byte rqAddr, byte targetChannelNum, byte sid, byte CPUFactor, byte MemFactor, byte StorageFactor, byte NetFactor) {
		byte[] addData = new byte[5];
		addData[0] = sid; 
		addData[1] = CPUFactor;
		addData[2] = MemFactor;
		addData[3] = StorageFactor;
		addData[4] = NetFactor;

		IpmiPayloadRequest ipmiPayloadReq = IpmiPayloadRequest.genCommand(rsAddr, (byte) 0, PTAS_NET_FN, rqAddr,
				(byte) 0, PTAS_SET_LOAD_FACTORS, addData);
		if (rsAddr != 32) {
			ipmiPayloadReq = commandSendMessage(ipmiPayloadReq, targetChannelNum);
		}
		return ipmiPayloadReq;
	}
	
	/**
	 * A single byte of request data, the sid.
	 */
	public static IpmiPayloadRequest commandGetLoadfactors(byte rsAddr, byte rqAddr, byte targetChannelNum, byte sid) {
		byte[] addData = new byte[1];
		addData[0] = sid;
		IpmiPayloadRequest ipmiPayloadReq = IpmiPayloadRequest.genCommand(rsAddr, (byte)0, PTAS_NET_FN, rqAddr, (byte)0, PTAS_GET_LOAD_FACTORS, addData);
		if (rsAddr != 32) {
			ipmiPayloadReq = commandSendMessage(ipmiPayloadReq, targetChannelNum);
		}
		return ipmiPayloadReq;
	}
	
	/**
	 * Stop names the session by sid, but deinit below sends no data at all.
	 */
	public static IpmiPayloadRequest commandStopCUPS(byte rsAddr, byte rqAddr, byte targetChannelNum, byte sid) {
		byte[] addData = new byte[1]; 
		addData[0] = sid;
		IpmiPayloadRequest ipmiPayloadReq = IpmiPayloadRequest.genCommand(rsAddr, (byte)0, PTAS_NET_FN, rqAddr, (byte)0, PTAS_STOP_AGENT, addData);
		
		if (rsAddr != 32) {
			ipmiPayloadReq = commandSendMessage(ipmiPayloadReq, targetChannelNum);
		}
		return ipmiPayloadReq;
	}
	
	public static IpmiPayloadRequest commandDeinitCUPS(byte rsAddr, byte rqAddr, byte targetChannelNum) {
		IpmiPayloadRequest ipmiPayloadReq = IpmiPayloadRequest.genCommand(rsAddr, (byte)0, PTAS_NET_FN, rqAddr, (byte)0, PTAS_DEINIT, null);
	    if (rsAddr != 32) {
			ipmiPayloadReq = commandSendMessage(ipmiPayloadReq, targetChannelNum);
		}
		return ipmiPayloadReq;
	}
}
