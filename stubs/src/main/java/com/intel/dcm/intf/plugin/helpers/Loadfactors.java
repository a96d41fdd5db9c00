// Stand-in for the management host's CUPS load factors, in percent.
package com.intel.dcm.intf.plugin.helpers;

public class Loadfactors {
	public int CPUVal;
	public int MemVal;
	public int StorageVal;
	public int NetVal;
}
