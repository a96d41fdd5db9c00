// Stand-in for the management host's system power state.
package com.intel.dcm.intf.plugin.helpers;

public enum SystemOnStatusData {
	ON, OFF
}
