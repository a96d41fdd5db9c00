// Stand-in for the management host's dynamic CUPS data.
package com.intel.dcm.intf.plugin.helpers;

public class DynamicCUPSData {
	public long CPUUsed;
	public long MemoryUsed;
	public long DiskUsed;
	public long NetworkUsed;
	public int InletTemperature;
	public int OutletTemperature;
	public int Airflow;
	public int FanPWM;
	public int FanRPM;
	public int CUPSVal;
}
