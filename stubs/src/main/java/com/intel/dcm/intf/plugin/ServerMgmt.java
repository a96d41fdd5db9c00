// Stand-in for the management host's server-level interface, which this plug-in does not offer.
package com.intel.dcm.intf.plugin;

public interface ServerMgmt {
}
