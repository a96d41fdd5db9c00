/*
 * Builds a node's NodeCapabilities. start adds a fixed base list, adds outlet thermal and airflow
 * when the IPMI node capabilities report them, and then starts a chain of Node Manager queries
 * whose replies return to handleEvent. phase records which query is outstanding. Each branch adds
 * capabilities from its reply and sends the next query, in the order Phase0 (inlet thermal
 * trigger), optionally Phase1 (a sensor reading), Phase3 (domain 2), Phase4 (trigger 4) and Phase5
 * (domain 1). A Node Manager reply counts as support only when its additional data is exactly 21
 * bytes. The chain ends by passing nodeCaps, or null with an exception, to the external handler.
 */
package prilerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;

import nm15plugin.Nm15Config;

public class PtasGetNodeCapabilitiesHandler extends PtasHandlerBase
{
    /**
     * Length of the IANA ID that precedes the Node Manager reply data; each support check compares
     * the additional data length with this plus 18, which is 21 bytes.
     */
    protected static int ianaIdBytesLen = 3;

    NodeCapabilities nodeCaps;
    GetCapabilitiesPhase phase;

    PtasCommandExecutor ptasCommand;

    /**
     * Exclusive bounds for a plausible Phase1 sensor reading: values from 1 to 99 confirm thermal
     * support, while 0 and 100 do not.
     */
    int validMin = 0;
    int validMax = 100;

    private boolean printFlag = false; // debug
    private boolean logFlag = true; // log to dcm
    public static final String packageName = PtasGetNodeCapabilitiesHandler.class.getPackage().getName();

    /**
     * Writes the message, prefixed with the package name and the node IP, to the plugin debug log
     * when logFlag is set and to standard output when printFlag is set.
     */
    public void debugPrint(String message)
    {
        if (logFlag)
        {
            PluginLogger.debug(packageName + ":" + ptasCommand.getIPAddress() + ": " + message);
        }
        if (printFlag)
        {
            System.out.println(packageName + ":" + ptasCommand.getIPAddress() + ": " + message);
        }
    }

    public PtasGetNodeCapabilitiesHandler(NodeCommEventHandler callback, PluginPtasImpl node, NodeCapabilities nodeCaps,
            PtasCommandExecutor ptasCommand)
    {
        super(callback, node);
        this.nodeCaps = nodeCaps;
        this.ptasCommand = ptasCommand;
    }

    @Override
    public int start()
    {
        // Initialize the capability list with capabilities that are always supported
        nodeCaps.addCapability(NodeCapabilityType.POWER);
        nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
        nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
        nodeCaps.addCapability(NodeCapabilityType.CPU_PWR_LIMIT);
        nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
        nodeCaps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
        nodeCaps.addCapability(NodeCapabilityType.FAN_EVENT);
        nodeCaps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
        nodeCaps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
        nodeCaps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
        nodeCaps.addCapability(NodeCapabilityType.TEST_EVENT);
        nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
        nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
        nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);

        nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);

        nodeCaps.addCapability(NodeCapabilityType.DYNAMIC_CUPS_DATA);

        // Check NM outlet capability
        if (ptasCommand.cmdExecutor.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.OUTLET_THERMAL))
        {
            // Outlet thermal and airflow come only from the IPMI node capabilities; no query is
            // sent for them.
            nodeCaps.addCapability(NodeCapabilityType.OUTLET_THERMAL);
        }
        // Check NM airflow capability
        if (ptasCommand.cmdExecutor.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.AIRFLOW))
        {
            nodeCaps.addCapability(NodeCapabilityType.AIRFLOW);
        }

        // Set before the request so that its reply is handled as the inlet thermal check.
        // CPU_POWER and CPU_PWR_LIMIT are already in the base list, and Phase5 adds them again.
        phase = GetCapabilitiesPhase.Phase0;

        // This is the first Node Manager request; its reply or error arrives in the Phase0 case.
        ptasCommand.cmdExecutor.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);

        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e)
    {
        try
        {
            switch (phase)
            {
                // An error reports null capabilities and ends the chain; success moves on to an
                // instant power measurement.
                case GetIpmiCaps:

                    if (e != null)
                    {
                        PluginLogger.error("[" + node.bmcAddress + "], get IPMI capabilities exception: " + e.toString());
                        externalEventHandler.handleEvent(null, e); // can set null if IPMI caps failed
                    }
                    else
                    {
                        phase = GetCapabilitiesPhase.GetPower;
                        ptasCommand.getIpmiInstance().getMeasurement(NodeCapabilityType.INSTANT_POWER, this);
                    }
                    break;

                // Success adds INSTANT_POWER. A communication failure ends the chain, while any
                // other error only skips this capability and goes on to the thermal measurement.
                case GetPower:

                    if (e == null)
                    {
                        nodeCaps.addCapability(NodeCapabilityType.INSTANT_POWER);
                    }
                    else if (e instanceof PluginCommunicationException)
                    {
                        PluginLogger.error("[" + node.bmcAddress + "], get IPMI power capability exception: "
                                + e.toString());
                        externalEventHandler.handleEvent(null, e);
                        break;
                    }

                    phase = GetCapabilitiesPhase.GetThermal;
                    ptasCommand.getIpmiInstance().getMeasurement(NodeCapabilityType.THERMAL, this);
                    break;

                // Same rule as GetPower; after it, the chain joins the Node Manager inlet thermal
                // query in Phase0.
                case GetThermal:

                    if (e == null)
                    {
                        nodeCaps.addCapability(NodeCapabilityType.THERMAL);
                    }
                    else if (e instanceof PluginCommunicationException)
                    {
                        PluginLogger.error("[" + node.bmcAddress + "], get IPMI thermal capability exception: "
                                + e.toString());
                        externalEventHandler.handleEvent(null, e);
                        break;
                    }

                    phase = GetCapabilitiesPhase.Phase0;
                    ptasCommand.cmdExecutor.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
                    break;

                case Phase0: {
                    // An error on the inlet thermal query is not fatal. Thermal support is then
                    // judged from a configured sensor number when one is set (not -1), or else
                    // from the IPMI capabilities.
                    if (e != null) {
                        ptasCommand.cmdExecutor.setIsNmSupportsThermalStats(false); // IGNORE ERROR
                        // Check for Thermal Sensors capabilties by checking
                        // sensor Info present file for Thermal Sensor Number
                        if (Nm15Config.thermalSensorNum != -1) {
                            // Add Thermal Capability only
                            phase = GetCapabilitiesPhase.Phase1;
                            // Phase1 reads the configured sensor so that a plausible value can
                            // confirm thermal support.
                            ptasCommand.cmdExecutor.getIpmiInstance()
                                    .getSensorReading(Nm15Config.thermalSensorNum, this);
                            break;
                        } else {
                            // Check for Thermal Sensors capabilties by checking
                            // capability enabled in capability file and
                            // by checking if sensor number is available for the same.
                            // This is required because some IPMI Tool returns
                            // proper response for Thermal Sensors capabilties
                            // by checking device SDR which could be different
                            // from SDR file where sensor number is available.
                            if (ptasCommand.cmdExecutor.getIpmiNodeCapabilities()
                                    .isCapabilitySupported(NodeCapabilityType.THERMAL)) {
                                // THERMAL is added only when the sensor also exists; the memory
                                // query is sent either way.
                                if (ptasCommand.cmdExecutor.getIpmiInstance()
                                        .isSensorExisting(NodeCapabilityType.THERMAL)) {
                                    nodeCaps.addCapability(NodeCapabilityType.THERMAL);
                                }
                                // Query Memory Power Capability
                                phase = GetCapabilitiesPhase.Phase3;
                                ptasCommand.cmdExecutor.getNodeManagerCapabilities(
                                        Nm15IpmiPayloadRequest.noPolicyTrigger,
                                        PluginPtasImpl.domainId_2, this);
                                break;
                            }
                            // None of the Thermal Sensors are supported, Check for Memory Capability
                            phase = GetCapabilitiesPhase.Phase3;
                            ptasCommand.cmdExecutor.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger,
                                    PluginPtasImpl.domainId_2, this);
                            break;
                        }

                    } else {

                        // A successful reply of any length other than 21 bytes ends the whole
                        // chain with an exception instead of just skipping thermal.
                        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
                        if (ipmiPayloadRes.getAddDataLength() == ianaIdBytesLen + 18) {
                            // NM supports query thermal statistics
                            ptasCommand.cmdExecutor.setIsNmSupportsThermalStats(true);
                            debugPrint("NM supports thermal!");
                        } else {
                            debugPrint(ipmiPayloadRes.toString());
                            debugPrint("Additional data result unexpected!");
                            PluginOperationFailedException ex = new PluginOperationFailedException(
                                    "Additional data result unexpected!");
                            externalEventHandler.handleEvent(null, ex);
                            break;
                        }

                        // add thermal capability
                        nodeCaps.addCapability(NodeCapabilityType.THERMAL);

                        // Query Memory power capabilities
                        phase = GetCapabilitiesPhase.Phase3;
                        ptasCommand.cmdExecutor.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger,
                                PluginPtasImpl.domainId_2, this);
                        break;
                    }
                }

                case Phase1: {

                    // A failed sensor read skips THERMAL and goes on to the memory query.
                    if (e != null) {
                        phase = GetCapabilitiesPhase.Phase3;
                        ptasCommand.cmdExecutor.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger,
                                PluginPtasImpl.domainId_2, this);
                        break;
                    } else {

                        // A result that is not an Integer, or is null, throws here, and the outer
                        // catch reports it.
                        Integer thermalValue = (Integer) result;

                        // For example, a reading of 35 adds THERMAL, while 0 or 100 leaves it out.
                        if ((validMin < thermalValue) && (thermalValue < validMax)) {
                            nodeCaps.addCapability(NodeCapabilityType.THERMAL);
                        }
                    }

                    phase = GetCapabilitiesPhase.Phase3;
                    ptasCommand.cmdExecutor.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger,
                            PluginPtasImpl.domainId_2, this);
                    break;
                }
                case Phase3: {
                    // Phase4 sends this trigger with no domain id, unlike Phase3 and Phase5, which
                    // pass domain ids.
                    final byte bootTimePolicy = 4;
                    // A failed memory query skips MEM_POWER and continues the chain.
                    if (e != null) {
                        phase = GetCapabilitiesPhase.Phase4;
                        ptasCommand.cmdExecutor.getNodeManagerCapabilities(bootTimePolicy, this);
                        break;
                    } else {
                        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
                        if (ipmiPayloadRes.getAddDataLength() == ianaIdBytesLen + 18) {
                            // NM supports memory power
                            debugPrint("NM supports memory power!");
                            nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
                        } else {
                            debugPrint(ipmiPayloadRes.toString());
                            debugPrint("Additional data result unexpected!");
                            PluginOperationFailedException ex = new PluginOperationFailedException(
                                    "Additional data result unexpected!");
                            externalEventHandler.handleEvent(null, ex);
                            break;
                        }

                        phase = GetCapabilitiesPhase.Phase4;
                        ptasCommand.cmdExecutor.getNodeManagerCapabilities(bootTimePolicy, this);
                        break;
                    }
                }
                case Phase4:
                    // An error here ends the chain early and reports what has been collected, so
                    // the Phase5 CPU power query is not sent.
                    if (e != null) {
                        // report the capabilities collected so far
                        externalEventHandler.handleEvent(nodeCaps, null);
                        break;
                    } else {
                        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
                        if (ipmiPayloadRes.getAddDataLength() == ianaIdBytesLen + 18) {
                            // NM supports cpu core configuration
                            nodeCaps.addCapability(NodeCapabilityType.CORE_CONFIGURATION);
                        } else {
                            debugPrint(ipmiPayloadRes.toString());
                            debugPrint("Additional data result unexpected!");
                            // Reuses the parameter e to carry the new failure to the external
                            // handler.
                            e = new PluginOperationFailedException("Additional data result unexpected!");
                            externalEventHandler.handleEvent(null, e);
                            break;
                        }
                        // Query CPU power capability
                        phase = GetCapabilitiesPhase.Phase5;
                        // The last query, for domain 1; its reply is handled in Phase5.
                        ptasCommand.cmdExecutor.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger,
                                PluginPtasImpl.domainId_1, this);
                        break;
                    }
                case Phase5:
                    // A Phase5 error is only logged as a warning; the capabilities gathered so far
                    // are still reported as success.
                    if (e != null) {
                        // ignore the failure and report the capabilities collected so far
                        PluginLogger.warn(" Query CPU power capability failed with " + e.toString());
                        externalEventHandler.handleEvent(nodeCaps, null);
                    } else {
                        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
                        if (ipmiPayloadRes.getAddDataLength() == ianaIdBytesLen + 18) {
                            debugPrint("NM supports CPU power!");
                            nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
                            nodeCaps.addCapability(NodeCapabilityType.CPU_PWR_LIMIT);
                        } else {
                            debugPrint(ipmiPayloadRes.toString());
                            debugPrint("Additional data result unexpected!");
                            PluginOperationFailedException ex = new PluginOperationFailedException(
                                    "Additional data result unexpected!");
                            externalEventHandler.handleEvent(null, ex);
                            break;
                        }

                        // The normal end of the chain, reporting every capability collected.
                        externalEventHandler.handleEvent(nodeCaps, null);
                    }
                    break;
            }

        }
        catch (Exception ee)
        {
            // Any exception thrown inside the switch is reported here with a null result,
            // including one thrown by the external handler itself.
            PluginLogger.error("[" + node.bmcAddress + "], get IPMI capabilities exception: " + ee.toString());
            externalEventHandler.handleEvent(null, ee);
            return 0;
        }

        return 0;
    }
}
