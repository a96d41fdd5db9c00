// Stand-in for the NM 2.0 handler of the same name: removes a domain's power control policy.
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm20RemoveNodePowerControlPolicyHandler extends NmRequestHandler {
	public Nm20RemoveNodePowerControlPolicyHandler(NodeCommEventHandler handler, Nm20Commands commands, byte domain) {
		super(handler, commands, Nm20Commands.REMOVE_POLICY, NmRequestHandler::done, domain);
	}
}
