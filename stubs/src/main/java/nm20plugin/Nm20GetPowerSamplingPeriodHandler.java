// Stand-in for the NM 2.0 handler of the same name: reads a domain's power sampling period in seconds.
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm20GetPowerSamplingPeriodHandler extends NmRequestHandler {
	public Nm20GetPowerSamplingPeriodHandler(byte domain, NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands, Nm20Commands.GET_PERIOD, NmRequestHandler::reading, domain, Nm20Commands.POWER_PERIOD);
	}
}
