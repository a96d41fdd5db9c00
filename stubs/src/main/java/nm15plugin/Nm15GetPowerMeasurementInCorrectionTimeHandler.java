// Stand-in for the NM 1.5 handler of the same name: reads the platform's power averaged over the correction time.
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm15GetPowerMeasurementInCorrectionTimeHandler extends NmRequestHandler {
	public Nm15GetPowerMeasurementInCorrectionTimeHandler(NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands, Nm20Commands.GET_READING, NmRequestHandler::reading, (byte) 0, Nm20Commands.AVERAGE_POWER);
	}
}
