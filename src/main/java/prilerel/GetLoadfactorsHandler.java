/*
 * Reads four load-factor bytes for the node's session with one IPMI request and hands them to the
 * external handler as a Loadfactors object. A transport error, a failed completion code or a reply
 * shorter than PTAS_LOADFACTOR_LEN reissues the request through stopWithException. Once the
 * failure count reaches MaxRetryTimes, it reports false with the error instead.
 */
package prilerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;

public class GetLoadfactorsHandler extends PtasHandlerBase 
{
	/**
	 * Counts failures across reissued requests and is never reset.
	 */
	private int retryTimes = 0;
	
	Throwable exp; 
	PtasCommandExecutor ptasCommand;
	
	public GetLoadfactorsHandler(NodeCommEventHandler callback, PluginPtasImpl node, PtasCommandExecutor ptasCommand)
	{
		super(callback, node);
		this.ptasCommand = ptasCommand;
	}
	
	@Override
	public int start() 
	{
		// node.sid must already hold the session id stored when CUPS was started.
		ptasCommand.getLoadfactors(this, node.sid);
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
		onRespond((IpmiPayloadResponse) response);
		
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
		if (data.length < PtasConstants.PTAS_LOADFACTOR_LEN) {
			stopWithException(new PluginOperationFailedException("Invalid response message length"));
			return;
		}
		
		Loadfactors retData = new Loadfactors();
		// The bytes are copied without masking, so a reply byte of 0xFF reads as -1.
		retData.CPUVal = data[0];
		retData.MemVal = data[1];
		retData.StorageVal = data[2];
		retData.NetVal = data[3];
		
		externalEventHandler.handleEvent(retData,null);
	}

	public void stopWithException(Throwable e) {
		// The third failure reports false and the first two send the request again.
		if(++retryTimes >= PtasConstants.MaxRetryTimes){
			externalEventHandler.handleEvent(false, e);
		}else {
			exp = null;
			start();
		}
	}
}
