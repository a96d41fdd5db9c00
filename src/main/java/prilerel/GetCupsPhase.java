/*
 * The two requests CUPSPowerMeasurementHandler makes in turn: dynamic data first, then the CUPS
 * value.
 */
package prilerel;

enum GetCupsPhase {
	CUPS_GET_DYNAMIC,
	CUPSS_GET_CUPS
}
