// Stand-in for the NM 2.0 handler of the same name: removes every power control policy.
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm20ClearAllNodeManagerPoliciesHandler extends NmRequestHandler {
	public Nm20ClearAllNodeManagerPoliciesHandler(NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands, Nm20Commands.CLEAR_POLICIES, NmRequestHandler::done);
	}
}
