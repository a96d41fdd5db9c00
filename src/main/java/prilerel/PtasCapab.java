/*
 * Capability kinds that parallel the PTAS_CAPAB_* flags in PtasConstants.
 */
package prilerel;

enum PtasCapab {
	NONE, CPU_USAGE, MEM_USAGE, NET_USAGE, STORAGE_USAGE, ALL
}
