// Stand-in for the management host's plug-in exception of the same name; thrown where only
// PluginIllegalArgumentException is declared, so it is one.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginUnsupportedOperationException extends PluginIllegalArgumentException {
	public PluginUnsupportedOperationException() {
	}

	public PluginUnsupportedOperationException(String message) {
		super(message);
	}
}
