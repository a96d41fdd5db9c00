// Stand-in for the NM 2.0 handler of the same name: reads the airflow.
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;
import ni.nmlib.NmRequestHandler;

public class Nm20GetAirflowMeasurementHandler extends NmRequestHandler {
	public Nm20GetAirflowMeasurementHandler(NodeCommEventHandler handler, Nm20Commands commands) {
		super(handler, commands, Nm20Commands.GET_READING, NmRequestHandler::reading, (byte) 0, Nm20Commands.AIRFLOW);
	}
}
