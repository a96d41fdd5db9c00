// Stand-in for the NM 2.0 handler of the same name: disables one processor core.
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm20DisableCoreHandler extends NmRequestHandler {
	public Nm20DisableCoreHandler(NodeCommEventHandler handler, Nm20Commands commands, byte core) {
		super(handler, commands, Nm20Commands.DISABLE_CORE, NmRequestHandler::done, core);
	}
}
