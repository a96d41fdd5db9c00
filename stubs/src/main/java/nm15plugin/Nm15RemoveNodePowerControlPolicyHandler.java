// Stand-in for the NM 1.5 handler of the same name: removes the platform's power control policy.
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm15RemoveNodePowerControlPolicyHandler extends NmRequestHandler {
	public Nm15RemoveNodePowerControlPolicyHandler(NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands, Nm20Commands.REMOVE_POLICY, NmRequestHandler::done, (byte) 0);
	}
}
