// Stand-in for the management host's plug-in exception of the same name.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginCommunicationException extends Exception {
	public PluginCommunicationException() {
	}

	public PluginCommunicationException(String message) {
		super(message);
	}
}
