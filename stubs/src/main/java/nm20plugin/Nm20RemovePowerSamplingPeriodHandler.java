// Stand-in for the NM 2.0 handler of the same name: puts a domain's power sampling period back to the BMC's default.
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm20RemovePowerSamplingPeriodHandler extends NmRequestHandler {
	public Nm20RemovePowerSamplingPeriodHandler(byte domain, NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands, Nm20Commands.REMOVE_PERIOD, NmRequestHandler::done, domain, Nm20Commands.POWER_PERIOD);
	}
}
