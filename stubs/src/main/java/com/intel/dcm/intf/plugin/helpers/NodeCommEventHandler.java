// Stand-in for the management host's callback: every result or failure of a node operation.
package com.intel.dcm.intf.plugin.helpers;

public interface NodeCommEventHandler {
	int handleEvent(Object result, Throwable error);
}
