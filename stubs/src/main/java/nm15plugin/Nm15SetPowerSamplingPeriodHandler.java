// Stand-in for the NM 1.5 handler of the same name: sets the platform's power sampling period.
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm15SetPowerSamplingPeriodHandler extends NmRequestHandler {
	public Nm15SetPowerSamplingPeriodHandler(int period, NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands, Nm20Commands.SET_PERIOD, NmRequestHandler::done, periodData((byte) 0, Nm20Commands.POWER_PERIOD, period));
	}
}
