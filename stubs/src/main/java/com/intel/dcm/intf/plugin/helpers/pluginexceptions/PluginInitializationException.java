// Stand-in for the management host's plug-in exception of the same name.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginInitializationException extends Exception {
	public PluginInitializationException() {
	}

	public PluginInitializationException(String message) {
		super(message);
	}
}
