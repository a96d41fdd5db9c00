/*
 * Two step labels: a MAC address read, then a device model read.
 */
package prilerel;

enum GetNodeSysInfoPhase {
	GET_MAC_ADDRESS, GET_DEVICE_MODEL
}
