// Stand-in for the NM 1.5 handler of the same name: puts the platform's power sampling period back to the BMC's default.
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm15RemovePowerSamplingPeriodHandler extends NmRequestHandler {
	public Nm15RemovePowerSamplingPeriodHandler(NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands, Nm20Commands.REMOVE_PERIOD, NmRequestHandler::done, (byte) 0, Nm20Commands.POWER_PERIOD);
	}
}
