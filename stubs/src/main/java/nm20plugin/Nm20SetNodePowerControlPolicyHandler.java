// Stand-in for the NM 2.0 handler of the same name: sets a domain's power control policy on the plug-in's node.
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm20SetNodePowerControlPolicyHandler extends NmRequestHandler {
	public Nm20SetNodePowerControlPolicyHandler(ControlPolicy policy, byte domain, NodeCommEventHandler handler, PluginNm20Impl plugin) {
		super(handler, plugin.getNm20Commands(), Nm20Commands.SET_POLICY, NmRequestHandler::done, policyData(domain, policy));
	}
}
