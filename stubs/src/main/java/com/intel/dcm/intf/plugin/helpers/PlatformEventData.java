// Stand-in for the management host's decoded platform event.
package com.intel.dcm.intf.plugin.helpers;

public class PlatformEventData {
	public int recordId;
	public NodeCapabilityType eventType;
	public int sensorNumber;
}
