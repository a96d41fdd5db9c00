// Stand-in for the Node Manager library's request constants: the policy trigger types.
package ni.nmlib;

public class Nm15IpmiPayloadRequest {
	public static byte noPolicyTrigger = 0;
	public static byte inletThermalTrigger = 1;
}
