// Stand-in for the management host's power control policy: a limit in watts and its correction time.
package com.intel.dcm.intf.plugin.helpers;

public class ControlPolicy {
	public int powerLimit;
	public int correctionTimeInMs;
}
