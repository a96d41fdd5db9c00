// Stand-in for the management host's node location, which this plug-in does not set.
package com.intel.dcm.intf.plugin.helpers;

public class LocationInfo {
}
