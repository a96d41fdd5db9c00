/*
 * Labels for the steps of a capabilities query, in declaration order.
 */
package prilerel;

enum GetCapabilitiesPhase {
	GetIpmiCaps,
	GetPower,
	GetThermal,
	Phase0,
	Phase1,
	Phase2,
	Phase3,
	Phase4,
	Phase5
}
