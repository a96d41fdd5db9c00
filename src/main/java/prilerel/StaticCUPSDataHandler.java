/*
 * Reads the static CUPS data for the node's sid and parses it into a StaticCUPSData. The result
 * goes to the external handler as its first argument. Transport errors, failed completion codes
 * and short responses all go through stopWithException, which re-sends the request through start
 * until MaxRetryTimes failures have been counted. After that the handler gets (false, error).
 */
package prilerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.StaticCUPSData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;

public class StaticCUPSDataHandler extends PtasHandlerBase {
	
	private int retryTimes = 0;
	Throwable exp;
	PtasCommandExecutor ptasCommand;

	public StaticCUPSDataHandler(NodeCommEventHandler callback, PluginPtasImpl node, PtasCommandExecutor ptasCommand) {
		super(callback, node);
		this.ptasCommand = ptasCommand;
	}

	@Override
	public int start() {
		ptasCommand.getStaticCUPSData(this, node.sid);
		return 0;
	}
	
	@Override
	public int handleEvent(Object response, Throwable e) {
		if (e != null) {
			PluginLogger.error("[" + node.bmcAddress + "], excetion: " + e.toString());
			stopWithException(e);
		} else {
			onRespond((IpmiPayloadResponse) response);
		}
		return 0;
	}

	
	private void onRespond(IpmiPayloadResponse rspMsg) {
		try {
			rspMsg.verifySuccessfulCompletion();
		} catch (PluginOperationFailedException pe) {
			stopWithException(pe);
			return;
		}
		
		byte[] data = rspMsg.getAddData();
		// The parsing below reads 3 + 9 × 4 = 39 bytes, so this length check is what keeps the
		// reads in bounds.
		if (data.length < PtasConstants.PTAS_STATIC_DATA_LEN) {
			stopWithException(new PluginOperationFailedException("Invalid response message length"));
			return;
		}
		
		StaticCUPSData retData = new StaticCUPSData();
		
		{
			long tmpData[] = new long[9]; // 4-byte fields following the first 3 bytes
			int dataCount = tmpData.length;
			int idx = 0;
			// Byte 0 is read alone. Bytes 1 and 2 form a little-endian value: 0x10 then 0x0B give
			// 0x0B10 = 2832.
			retData.CPUCores_Threads = data[idx++] & 0xFF;
			retData.CPUClockSpeed = ((data[idx++] & 0xFF)) | ((data[idx++] & 0xFF) << 8);
			
			for (int i = 0; i < dataCount; i++) {
				// Each field is an unsigned little-endian 32-bit value taken from bytes 3 to 38.
				// The top byte is widened to long before the shift, so 0xFF there gives 4278190080
				// rather than a negative int.
				tmpData[i] = ((data[idx++] & 0xFF)) | 
						((data[idx++] & 0xFF) << 8) |
						((data[idx++] & 0xFF) << 16) |
						((long)(data[idx++] & 0xFF) << 24);
			}
			
			// The nine values map to the fields in wire order: CPU, then memory with its total,
			// then disk, then network.
			retData.BaselineAvgCPUUsed = tmpData[0];
			retData.MaxCPU = tmpData[1];
			retData.TotalMemory = tmpData[2];
			retData.BaselineAvgMemUsed = tmpData[3];
			retData.MaxMemory = tmpData[4];
			retData.BaselineAvgDiskUsed = tmpData[5];
			retData.MaxDisk = tmpData[6];
			retData.BaselineAvgNetUsed = tmpData[7];
			retData.MaxNetwork = tmpData[8];
		}
	
		// A success hands the parsed object to the handler with a null error. A failure passes
		// false instead.
		externalEventHandler.handleEvent(retData, null);
	}

	
	public void stopWithException(Throwable e) {
		if (++retryTimes >= PtasConstants.MaxRetryTimes) {
			externalEventHandler.handleEvent(false, e);
		} else {
			exp = null;
			start();
		}
	}
}
