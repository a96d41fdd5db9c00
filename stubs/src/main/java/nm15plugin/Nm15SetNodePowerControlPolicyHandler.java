// Stand-in for the NM 1.5 handler of the same name: sets the platform's power control policy on the plug-in's node.
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

import nm20plugin.PluginNm20Impl;

public class Nm15SetNodePowerControlPolicyHandler extends NmRequestHandler {
	public Nm15SetNodePowerControlPolicyHandler(ControlPolicy policy, NodeCommEventHandler handler, PluginNm20Impl plugin) {
		super(handler, plugin.getNm20Commands(), Nm20Commands.SET_POLICY, NmRequestHandler::done, policyData((byte) 0, policy));
	}
}
