/*
 * Steps of a disconnect sequence, from connecting through deinitializing CUPS.
 */
package prilerel;

enum DisConnectPhase {
	PTAS_CONNECT,
	PTAS_GET_STATE,
	PTAS_STOP_CUPS,
	PTAS_DEINIT_CUPS,
	PTAS_DISCONNECTED
}
