// Stand-in for the NM 1.5 handler of the same name: reads the thermal sampling period in seconds.
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm15GetAvailableThermalSamplingPeriod extends NmRequestHandler {
	public Nm15GetAvailableThermalSamplingPeriod(NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands, Nm20Commands.GET_PERIOD, NmRequestHandler::reading, (byte) 0, Nm20Commands.THERMAL_PERIOD);
	}
}
