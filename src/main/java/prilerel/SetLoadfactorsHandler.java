/*
 * Sends the node's four load factors in one command. A transport error or a failed completion code
 * re-sends the command through start. Once retryTimes reaches MaxRetryTimes, the external handler
 * gets (false, error). Success reports (null, null).
 */
package prilerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;

public class SetLoadfactorsHandler extends PtasHandlerBase {
	
	private int retryTimes = 0;
	Throwable exp;
	Loadfactors loadfactors;
	PtasCommandExecutor ptasCommand;

	public SetLoadfactorsHandler(NodeCommEventHandler callback, PluginPtasImpl node, PtasCommandExecutor ptasCommand, Loadfactors loadfactors) {
		super(callback, node);
		this.ptasCommand = ptasCommand;
		this.loadfactors = loadfactors;
	}

	@Override
	public int start() {
		// Each int factor is cast to byte, which keeps only its low 8 bits, so a value of 300 goes
		// out as 44.
		ptasCommand.setLoadfactors(this, node.sid, (byte) loadfactors.CPUVal, (byte) loadfactors.MemVal, (byte) loadfactors.StorageVal, (byte) loadfactors.NetVal );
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
		
		// The response carries no data worth passing on, so success is signalled by a null result
		// and a null error.
		externalEventHandler.handleEvent(null, null);
	}
	
	public void stopWithException(Throwable e) {
		// The pre-increment counts the first failure too. With a limit of 3 the command is sent
		// three times in all: the failures take the count to 1, 2 and 3. The count is never reset.
		if (++retryTimes >= PtasConstants.MaxRetryTimes) {
			externalEventHandler.handleEvent(false, e);
		} else {
			exp = null;
			start();
		}
	}
}
