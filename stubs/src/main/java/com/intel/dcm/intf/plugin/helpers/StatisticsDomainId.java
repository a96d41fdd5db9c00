// Stand-in for the management host's statistics domains.
package com.intel.dcm.intf.plugin.helpers;

public enum StatisticsDomainId {
	ENTIRE_PLATFORM, CPU, MEMORY, DYNAMIC_CUPS_DATA
}
