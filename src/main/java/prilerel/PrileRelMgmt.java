/*
 * Builds the plugin's management entry point: one shared instance, created when the class loads,
 * advertises a fixed capability set and a fixed list of node property descriptors, both filled by
 * the static block before any method can read them. getNodeMgmtInstance creates a new
 * PluginPtasImpl for each call and passes it the node's properties. getServerMgmtInstance returns
 * null whatever it is given, so this plugin yields no ServerMgmt object.
 */
package prilerel;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;

public class PrileRelMgmt implements PluginMgmt {

	/**
	 * Created eagerly at class load; getInstance hands out this same object on every call.
	 */
	private static PrileRelMgmt instance = new PrileRelMgmt();
	/**
	 * One capability set for the whole class; getPluginCapabilities returns this object itself, so
	 * every caller sees the same set.
	 */
	private static NodeCapabilities nodeCaps = new NodeCapabilities();
    /**
     * Property descriptors advertised to the host, filled once in the static block below.
     */
    private static PropertyEx prileRelProperties[];
	
	static {
		// The static block runs once before any static member is used, so both getters always see
		// fully built data.
		nodeCaps.addCapability(NodeCapabilityType.DYNAMIC_CUPS_DATA);
		nodeCaps.addCapability(NodeCapabilityType.POWER);
		nodeCaps.addCapability(NodeCapabilityType.THERMAL);
		nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
		nodeCaps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
		nodeCaps.addCapability(NodeCapabilityType.FAN_EVENT);
		nodeCaps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
		nodeCaps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
		nodeCaps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
		nodeCaps.addCapability(NodeCapabilityType.TEST_EVENT);
		nodeCaps.addCapability(NodeCapabilityType.POWER_POLICY_LIMITS_EVENT);
		nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
		nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
		nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
		nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);
		
		// BMC_ADDRESS is mandatory and unique, BMC_PASSWORD is hidden and write-only, and
		// PLATFORM_ID is write-once and unique. Most of the rest are read-only, with defaults
		// "Server" for device type, "PTAS" for device model and "3" for REQUESTED_TIMEOUT.
		prileRelProperties = new PropertyEx[] {
				new PropertyEx("BMC_ADDRESS", new Option[] {
						new Option(OptionType.MANDATORY,"True"),
						new Option(OptionType.UNIQUE,"True")}),
				new PropertyEx("BMC_USER", new Option[]{}),
				new PropertyEx("BMC_PASSWORD", new Option[]{
						new Option(OptionType.HIDDEN,"True"
								),
						new Option(OptionType.ACCESS_MODE,"WRITE_ONLY")}
						),
				new PropertyEx("BMC_KEY", new Option[]{
						new Option(OptionType.ACCESS_MODE,"WRITE_ONLY"
								)}
						),
				new PropertyEx("BMC_MAC_ADDRESS", new Option[]{
						new Option(OptionType.ACCESS_MODE,"READ_ONLY"
								)}
						),
				new PropertyEx("PLATFORM_ID", new Option[]{
						new Option(OptionType.ACCESS_MODE,"WRITE_ONCE"
								),
						new Option(OptionType.UNIQUE,"True")}
						),
				new PropertyEx(EntityProperty.DEVICE_TYPE.toString(), new Option[]{
						new Option(OptionType.ACCESS_MODE,"READ_ONLY"
								),
						new	Option(OptionType.DEFAULT,"Server"
								)}
						),
				new PropertyEx(EntityProperty.DEVICE_MODEL.toString(), new Option[]{
						new Option(OptionType.ACCESS_MODE,"READ_ONLY"
								),
						new Option(OptionType.DEFAULT,"PTAS"
								)}
						),
				new PropertyEx("REQUESTED_TIMEOUT", new Option[]{
						new Option(OptionType.DEFAULT,"3"
								)}
						),
				new PropertyEx(EntityProperty.NODE_IDRAC_TYPE.toString(), new Option[]{
						new Option(OptionType.ACCESS_MODE,"READ_ONLY"
								)}
						),
				new PropertyEx(EntityProperty.BLADE_FORM_FACTOR.toString(), new Option[]{
						new Option(OptionType.ACCESS_MODE,"READ_ONLY")
								}
						),
				new PropertyEx(EntityProperty.ASSET_TAG.toString(), new Option[]{
						new Option(OptionType.ACCESS_MODE,"READ_ONLY")
								}
						),
				new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(), new Option[]{
						new Option(OptionType.ACCESS_MODE,"READ_ONLY")
								}
						),
				new PropertyEx(EntityProperty.IDRAC_TAG.toString(), new Option[]{
						new Option(OptionType.ACCESS_MODE,"READ_ONLY")
						}
						),
				new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(), new Option[]{
						new Option(OptionType.ACCESS_MODE,"READ_ONLY")
						}
						),
				new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(), new Option[]{
						new Option(OptionType.ACCESS_MODE,"READ_ONLY")
						}
						),
				new PropertyEx(EntityProperty.BMC_GUID.toString(), new Option[]{
						new Option(OptionType.ACCESS_MODE,"READ_ONLY")
						}
						)
		};

				
	};
	
	public static PrileRelMgmt getInstance() {
		return instance;
	}
	
	@Override
	public PropertyEx[] getPluginProperties() {
		// Returns the shared array itself, so a caller that writes into it changes what every
		// later call returns.
		return prileRelProperties;
	}

	@Override
	public NodeCapabilities getPluginCapabilities() {
		return nodeCaps;
	}

	@Override
	public NodeMgmt getNodeMgmtInstance(Properties nodeProperties) throws PluginIllegalArgumentException, PluginInitializationException {
		// A null property set gives back null instead of throwing either declared exception.
		if (nodeProperties == null) {
			return null;
		}
		// Each call makes a separate node object, and its properties are set before it is
		// returned.
		NodeMgmt ptasNode = new PluginPtasImpl();
		ptasNode.setNodeProperties(nodeProperties);
		return ptasNode;
	}

	@Override
	public ServerMgmt getServerMgmtInstance(Properties serverProperties) throws PluginIllegalArgumentException, PluginInitializationException {
		return null;
	}
}
