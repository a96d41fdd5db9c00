/*
 * Steps of the connect sequence; PTAS_DISCONNECTED marks a failure awaiting its disconnect reply.
 */
package prilerel;

enum ConnectPhase {
	PTAS_CONNECTED,
	NM_GET_CAPAB,
	PTAS_GET_CAPAB,
	PTAS_INIT_CUPS,
	PTAS_START_CUPS,
	PTAS_DISCONNECTED
}
