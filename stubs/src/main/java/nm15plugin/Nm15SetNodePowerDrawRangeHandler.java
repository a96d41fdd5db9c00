// Stand-in for the NM 1.5 handler of the same name: sets the platform's power draw range.
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm15SetNodePowerDrawRangeHandler extends NmRequestHandler {
	public Nm15SetNodePowerDrawRangeHandler(PowerDrawRange range, NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands, Nm20Commands.SET_DRAW_RANGE, NmRequestHandler::done, rangeData((byte) 0, range));
	}
}
