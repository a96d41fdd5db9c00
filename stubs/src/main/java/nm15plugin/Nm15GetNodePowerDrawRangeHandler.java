// Stand-in for the NM 1.5 handler of the same name: reads a domain's power draw range.
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm15GetNodePowerDrawRangeHandler extends NmRequestHandler {
	public Nm15GetNodePowerDrawRangeHandler(NodeCommEventHandler handler, Nm20Commands commands, byte domain) {
		super(handler, commands, Nm20Commands.GET_DRAW_RANGE, NmRequestHandler::range, domain);
	}
}
