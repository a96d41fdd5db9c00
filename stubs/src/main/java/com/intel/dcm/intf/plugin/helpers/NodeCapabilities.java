// Stand-in for the management host's capability set of a node or plug-in.
package com.intel.dcm.intf.plugin.helpers;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class NodeCapabilities {
	private final Set<NodeCapabilityType> capabilities = Collections.synchronizedSet(EnumSet.noneOf(NodeCapabilityType.class));

	public void addCapability(NodeCapabilityType type) {
		capabilities.add(type);
	}

	public boolean isCapabilitySupported(NodeCapabilityType type) {
		return capabilities.contains(type);
	}

	@Override
	public String toString() {
		return capabilities.toString();
	}
}
