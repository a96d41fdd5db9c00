/*
 * Gathers one set of node usage figures, using two PTAS requests for domain 3 and handing any
 * other domain to Nm20GetPowerMeasurementHandler. For domain 3, handleEvent moves through
 * getCupsPhase. The dynamic-data reply fills most fields of retData, then the CUPS reply adds
 * CUPSVal and the filled object goes to the external handler. A transport error, a failed
 * completion code or a short reply goes to stopWithException. That method restarts from the first
 * request until MaxRetryTimes failures, then reports false with the error.
 */
package prilerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;

import nm20plugin.Nm20GetPowerMeasurementHandler;

public class CUPSPowerMeasurementHandler extends PtasHandlerBase {
	/**
	 * Counts failures for the handler's whole lifetime; only the constructor resets it, so retries
	 * do not start a fresh count.
	 */
	private int retryTimes;
	
	/**
	 * One object is filled across both phases and reused by restarts, so a retry overwrites the
	 * earlier values.
	 */
	private DynamicCUPSData retData;
	private PtasCommandExecutor ipmiExecutor;
	Throwable exp;
	private byte domainId;
	
	private Nm20GetPowerMeasurementHandler nm20GetPowerMeasurementHandler = null;
	GetCupsPhase getCupsPhase;
		
	public CUPSPowerMeasurementHandler(byte domainId, NodeCommEventHandler callback, PluginPtasImpl node,
			PtasCommandExecutor ipmiExecutor) {
		super(callback, node);
		retData = new DynamicCUPSData();
		retryTimes = 0;
		this.ipmiExecutor=ipmiExecutor;
		this.domainId=domainId;
		nm20GetPowerMeasurementHandler = new Nm20GetPowerMeasurementHandler(domainId, callback, ipmiExecutor.cmdExecutor);
	}
	
	@Override
	public int start() {
		// Only domain 3 uses the PTAS commands, and only this branch sets getCupsPhase.
		if (domainId==PluginPtasImpl.domainId_3){
			getCupsPhase = GetCupsPhase.CUPS_GET_DYNAMIC;
			ipmiExecutor.getDynamicCUPSData(this, node.sid);
		}else {
			nm20GetPowerMeasurementHandler.start();
		}
		return 0;
	}

	@Override
	public int handleEvent(Object response, Throwable e) {
		if (e != null) {
			PluginLogger.error("[" + node.bmcAddress + "], excetion: "
					+ e.toString());
			stopWithException(e);
			return 0;
		}
		switch (getCupsPhase) {
		case CUPS_GET_DYNAMIC:
			// Each phase sends the next request only when its reply checks out; a failed check has
			// already restarted or reported through stopWithException.
			if(onDynamicRespond((IpmiPayloadResponse) response)){
				getCupsPhase =GetCupsPhase.CUPSS_GET_CUPS;
				ipmiExecutor.getCUPSData(this, node.sid);
			}
			break;
			
		case CUPSS_GET_CUPS:
			if(onCupsRespond((IpmiPayloadResponse) response)){
				externalEventHandler.handleEvent(retData, null);
			}
			break;
		}
		return 0;
	}
	
	private boolean onCupsRespond(IpmiPayloadResponse rspMsg) {
		try {
			rspMsg.verifySuccessfulCompletion();
		} catch (PluginOperationFailedException pe) {
			stopWithException(pe);
			return false;
		}

		byte[] data = rspMsg.getAddData();
		if (data.length < PtasConstants.PTAS_CUPS_DATA_LEN) {
			stopWithException(new PluginOperationFailedException("Invalid response message length"));
			return false;
		}
		// Masking reads the byte as unsigned, so 0xC8 gives 200 rather than -56.
		retData.CUPSVal = 0xff&data[0];
		
		return true;
	}
	
	private boolean onDynamicRespond(IpmiPayloadResponse rspMsg) {
		try {
			rspMsg.verifySuccessfulCompletion();
		} catch (PluginOperationFailedException pe) {
			stopWithException(pe);
			return false;
		}

		byte[] data = rspMsg.getAddData();
		if (data.length < PtasConstants.PTAS_DYNAMIC_DATA_LEN) {
			stopWithException(new PluginOperationFailedException("Invalid response message length"));
			return false;
		}
		long[] tmpData = new long[4];
		// Each counter is four little-endian bytes at offset 4*i, so this reads bytes 0 to 15. For
		// example, 40 42 0F 00 gives 0x000F4240 = 1000000.
		for (int i = 0, j = 0, k = tmpData.length; i < k; i++, j+=4) {
			tmpData[i] = (long)(data[j+3]&0xFF)<<24;
			tmpData[i] |= (long)(data[j+2]&0xFF)<<16;
			tmpData[i] |= (long)(data[j+1]&0xFF)<<8;
			tmpData[i] |= (long)(data[j]&0xFF);
		}
		
		// CPU and memory counters are divided by one million, so 1000000 becomes 1; disk and
		// network counters are kept raw.
		retData.CPUUsed =  tmpData[0]/1000000;
		retData.MemoryUsed = tmpData[1]/1000000;
		retData.DiskUsed = tmpData[2];
		retData.NetworkUsed = tmpData[3];
		
		// single-byte values follow the four 32-bit little-endian counters
		int idx = tmpData.length * 4;
		// These five single bytes sit at offsets 16 to 20, which is why at least
		// PTAS_DYNAMIC_DATA_LEN (21) bytes are required.
		retData.InletTemperature = 0xff&data[idx++];
		retData.OutletTemperature = 0xff&data[idx++];
		retData.Airflow = 0xff&data[idx++];
		retData.FanPWM = 0xff&data[idx++];
		retData.FanRPM = 0xff&data[idx++];

		return true;
	}

	public void stopWithException(Throwable e) {
		// With MaxRetryTimes 3, the first and second failures restart from start() and the third
		// reports false with the error.
		if(++retryTimes >= PtasConstants.MaxRetryTimes){
			externalEventHandler.handleEvent(false, e);
		}else {
			exp = null;
			start();
		}
	}
}
