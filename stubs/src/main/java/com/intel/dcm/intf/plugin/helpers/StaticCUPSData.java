// Stand-in for the management host's static CUPS data.
package com.intel.dcm.intf.plugin.helpers;

public class StaticCUPSData {
	public int CPUCores_Threads;
	public int CPUClockSpeed;
	public long BaselineAvgCPUUsed;
	public long MaxCPU;
	public long TotalMemory;
	public long BaselineAvgMemUsed;
	public long MaxMemory;
	public long BaselineAvgDiskUsed;
	public long MaxDisk;
	public long BaselineAvgNetUsed;
	public long MaxNetwork;
}
