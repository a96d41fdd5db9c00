// Stand-in for the management host's property option kinds.
package com.intel.dcm.intf.plugin.helpers;

public enum OptionType {
	MANDATORY, UNIQUE, HIDDEN, ACCESS_MODE, DEFAULT
}
