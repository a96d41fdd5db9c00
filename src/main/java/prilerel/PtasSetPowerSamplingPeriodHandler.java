/*
 * Sets a power sampling period for one domain. domainId_3 completes at once with an empty event,
 * and other domains are passed to an Nm20SetPowerSamplingPeriodHandler.
 */
package prilerel;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import nm20plugin.Nm20SetPowerSamplingPeriodHandler;

public class PtasSetPowerSamplingPeriodHandler extends PtasHandlerBase {

	private byte domainId;
	Nm20SetPowerSamplingPeriodHandler nm20SetPowerSamplingPeriodHandler;

	public PtasSetPowerSamplingPeriodHandler(int period, byte domainId, NodeCommEventHandler callback, PluginPtasImpl node, PtasCommandExecutor commands) {
		super(callback, node);
		// The delegate is built in the constructor even when the domain is domainId_3, which never
		// uses it.
		nm20SetPowerSamplingPeriodHandler = new Nm20SetPowerSamplingPeriodHandler(period, domainId, callback, commands.cmdExecutor);
		this.domainId = domainId;
	}

	@Override
	public int start() {
		if (domainId == PluginPtasImpl.domainId_3) {
			externalEventHandler.handleEvent(null, null);
		} else {
			nm20SetPowerSamplingPeriodHandler.start();
		}
		return 0;
	}
}
