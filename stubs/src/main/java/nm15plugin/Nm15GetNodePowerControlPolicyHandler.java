// Stand-in for the NM 1.5 handler of the same name: reads the platform's power control policy.
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm15GetNodePowerControlPolicyHandler extends NmRequestHandler {
	public Nm15GetNodePowerControlPolicyHandler(NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands, Nm20Commands.GET_POLICY, NmRequestHandler::policy, (byte) 0);
	}
}
