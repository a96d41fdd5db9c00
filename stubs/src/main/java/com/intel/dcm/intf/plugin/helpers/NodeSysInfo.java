// Stand-in for the management host's node system information.
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
	public String nodeFirmwareVer;
	public String nodeDesc;
	public String deviceModel;
	public String deviceType;
	public String nodeMacAddress;
	public String nodePlatformId;
}
