// Stand-in for the NM 1.5 handler of the same name: tells the BMC where to send its platform events.
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.net.InetAddress;

import ni.ipmilib.AsyncIpmiInterface;
import ni.nmlib.Nm20Commands;

public class Nm15SetNodeEventsDestinationAddressHandler {
	private final byte[] data;
	private final NodeCommEventHandler handler;
	private final Nm20Commands commands;

	public Nm15SetNodeEventsDestinationAddressHandler(InetAddress destination, NodeCommEventHandler handler, Nm20Commands commands) {
		byte[] address = destination.getAddress();
		data = new byte[address.length + 1];
		data[0] = AsyncIpmiInterface.DESTINATION_PARAM;
		System.arraycopy(address, 0, data, 1, address.length);
		this.handler = handler;
		this.commands = commands;
	}

	public int start() {
		commands.getIpmiInstance().request(AsyncIpmiInterface.SET_LAN_CONFIG, data, handler, response -> null);
		return 0;
	}
}
