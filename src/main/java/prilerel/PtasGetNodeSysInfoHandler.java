/*
 * Gathers a node's NodeSysInfo in two asynchronous IPMI steps. start fills the fixed descriptive
 * fields and the Node Manager firmware version, then requests the MAC address. handleEvent stores
 * the MAC, also upper-cased as the platform id, requests the device model, and finally reports the
 * filled object. An error at either phase ends the sequence with a null result.
 */
package prilerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

public class PtasGetNodeSysInfoHandler extends PtasHandlerBase
{
    protected NodeSysInfo nodeSysInfo;
    PtasCommandExecutor ptasCommand;
    GetNodeSysInfoPhase phase;

    public PtasGetNodeSysInfoHandler(NodeCommEventHandler callback, PluginPtasImpl node, PtasCommandExecutor ptasCommand)
    {
        super(callback, node);
        this.ptasCommand = ptasCommand;
    }

    @Override
    public int start()
    {
        // Creates a fresh object on each start, so no field carries over from an earlier run.
        nodeSysInfo = new NodeSysInfo();
        nodeSysInfo.nodeFirmwareVer = ptasCommand.cmdExecutor.getNmVersion();
        nodeSysInfo.nodeDesc = "PTAS Server";
        nodeSysInfo.deviceModel = "PTAS";
        nodeSysInfo.deviceType = "Server";

        phase = GetNodeSysInfoPhase.GET_MAC_ADDRESS;
        ptasCommand.getIpmiInstance().getMacAddress(this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e)
    {
        if (e != null)
        {
            PluginLogger.error("Node BMC Addr : " + node.bmcAddress + "Fail to get sysinfo at phase "
                    + phase.toString() + " with exception: " + e.getMessage());
            externalEventHandler.handleEvent(null, e);
            return 0;
        }

        switch (phase)
        {
            case GET_MAC_ADDRESS:
                try
                {
                    // A result that is not a String throws here, and a null result throws at
                    // toUpperCase; both are caught and reported as failures.
                    nodeSysInfo.nodeMacAddress = (String) result;
                    nodeSysInfo.nodePlatformId = nodeSysInfo.nodeMacAddress.toUpperCase();
                }
                catch (Exception e1)
                {
                    PluginLogger.error("Convert Mac Address failed with exception: " + e1.getMessage());
                    externalEventHandler.handleEvent(null, e1);
                    return 0;

                }
                phase = GetNodeSysInfoPhase.GET_DEVICE_MODEL;
                ptasCommand.getIpmiInstance().getDeviceModel(this);
                break;
            case GET_DEVICE_MODEL:
                // A null or empty model leaves deviceModel as "PTAS"; a model of "X1" gives "PTAS
                // X1".
                String model = (String) result;
                if ((model != null) && model.length() > 0)
                {
                    nodeSysInfo.deviceModel += " " + model;
                }
                externalEventHandler.handleEvent(nodeSysInfo, null);
                break;
            // Any other phase value is reported as a failure.
            default:
                externalEventHandler.handleEvent(null,
                        new PluginOperationFailedException("invalid get node sys info phase"));
        }
        return 0;
    }
}
