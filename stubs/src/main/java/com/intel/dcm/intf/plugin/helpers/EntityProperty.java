// Stand-in for the management host's node property names; toString gives the name.
package com.intel.dcm.intf.plugin.helpers;

public enum EntityProperty {
	BMC_ADDRESS, BMC_USER, BMC_PASSWORD, BMC_KEY, BMC_MAC_ADDRESS, IPMI_CIPHER_SUITE, REQUESTED_TIMEOUT,
	DEVICE_TYPE, DEVICE_MODEL, NODE_IDRAC_TYPE, BLADE_FORM_FACTOR, ASSET_TAG, MGMT_CONSOLE_URL, IDRAC_TAG,
	FIRMWARE_VERSION, MGMT_PROCESSOR_TYPE, BMC_GUID
}
