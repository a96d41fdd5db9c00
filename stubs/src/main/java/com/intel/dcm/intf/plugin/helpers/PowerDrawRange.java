// Stand-in for the management host's power draw range, in watts.
package com.intel.dcm.intf.plugin.helpers;

public class PowerDrawRange {
	public int minPower;
	public int maxPower;
}
