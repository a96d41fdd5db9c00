/*
 * Removes a power sampling period for one domain. domainId_3 is answered at once with an empty
 * event, and any other domain goes to an Nm20RemovePowerSamplingPeriodHandler built over the same
 * command executor.
 */
package prilerel;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import nm20plugin.Nm20RemovePowerSamplingPeriodHandler;

public class PtasRemovePowerSamplingPeriodHandler extends PtasHandlerBase {

	private byte domainId;
	private NodeCommEventHandler callback;
	private Nm20RemovePowerSamplingPeriodHandler nm20RemovePowerSamplingPeriodHandler;

	public PtasRemovePowerSamplingPeriodHandler(byte domainId, NodeCommEventHandler callback, PluginPtasImpl node, PtasCommandExecutor commands) {
		super(callback, node);
		
		nm20RemovePowerSamplingPeriodHandler = new Nm20RemovePowerSamplingPeriodHandler(domainId, callback, commands.cmdExecutor);
		this.domainId = domainId;	
		this.callback = callback;
	}

	@Override
	public int start() {
		// For domainId_3 no IPMI command goes out. The callback receives (null, null)
		// synchronously, inside start.
		if (domainId == PluginPtasImpl.domainId_3) {
			callback.handleEvent(null, null);
		} else {
			nm20RemovePowerSamplingPeriodHandler.start();
		}
		return 0;
	}
}
