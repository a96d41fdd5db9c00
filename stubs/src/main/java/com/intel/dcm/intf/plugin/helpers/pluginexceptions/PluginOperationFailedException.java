// Stand-in for the management host's plug-in exception of the same name.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginOperationFailedException extends Exception {
	public PluginOperationFailedException() {
	}

	public PluginOperationFailedException(String message) {
		super(message);
	}
}
