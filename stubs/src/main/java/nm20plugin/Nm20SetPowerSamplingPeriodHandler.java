// Stand-in for the NM 2.0 handler of the same name: sets a domain's power sampling period.
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm20SetPowerSamplingPeriodHandler extends NmRequestHandler {
	public Nm20SetPowerSamplingPeriodHandler(int period, byte domain, NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands, Nm20Commands.SET_PERIOD, NmRequestHandler::done, periodData(domain, Nm20Commands.POWER_PERIOD, period));
	}
}
