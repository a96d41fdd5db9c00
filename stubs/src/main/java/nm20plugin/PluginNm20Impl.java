// Stand-in for the NM 2.0 node class the PTAS node extends: its domain ids, node settings and the
// Node Manager commands of the node, which the policy handlers reach through the plug-in.
package nm20plugin;

import com.intel.dcm.intf.plugin.NodeMgmt;

import ni.nmlib.Nm20Commands;

public abstract class PluginNm20Impl implements NodeMgmt {
	public static byte domainId_0 = 0;
	public static byte domainId_1 = 1;
	public static byte domainId_2 = 2;

	protected String ipmiCipherSuite = "AUTO";
	protected int timeout = 3;
	protected Nm20Commands nm20Commands;

	public Nm20Commands getNm20Commands() {
		return nm20Commands;
	}
}
