// Stand-in for the NM 1.5 plug-in's configuration: no thermal sensor is configured.
package nm15plugin;

public class Nm15Config {
	public static int thermalSensorNum = -1;
}
