/*
 * Adapts a node-management plugin interface to one BMC reached over IPMI. Each public operation
 * checks its NodeCommEventHandler, turns any StatisticsDomainId into a domain byte, then either
 * starts a handler object or calls an IPMI instance of the shared PtasCommandExecutor directly.
 * Most nm15plugin and nm20plugin handlers receive that executor's cmdExecutor, while the Ptas,
 * CUPS and load-factor handlers receive the plugin and the executor themselves. setNodeProperties
 * stores the address, credentials, cipher suite and timeout that connect later reads, so
 * properties must be set before connect for a session to use them. Unsupported domains and
 * operations are reported through handleEvent with a null result and an exception instead of being
 * thrown.
 */
package prilerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.Properties;

import nm15plugin.Nm15GetAvailableThermalSamplingPeriod;
import nm15plugin.Nm15GetNodePowerControlPolicyHandler;
import nm15plugin.Nm15GetNodePowerDrawRangeHandler;
import nm15plugin.Nm15GetNodeThermalMeasurementHandler;
import nm15plugin.Nm15GetPowerMeasurementHandler;
import nm15plugin.Nm15GetPowerMeasurementInCorrectionTimeHandler;
import nm15plugin.Nm15GetPowerSamplingPeriodHandler;
import nm15plugin.Nm15RemoveNodePowerControlPolicyHandler;
import nm15plugin.Nm15RemovePowerSamplingPeriodHandler;
import nm15plugin.Nm15RemoveThermalSamplingPeriodHandler;
import nm15plugin.Nm15SetNodeEventsDestinationAddressHandler;
import nm15plugin.Nm15SetNodePowerControlPolicyHandler;
import nm15plugin.Nm15SetNodePowerDrawRangeHandler;
import nm15plugin.Nm15SetPowerSamplingPeriodHandler;
import nm15plugin.Nm15SetThermalSamplingPeriodHandler;

import nm20plugin.Nm20ClearAllNodeManagerPoliciesHandler;
import nm20plugin.Nm20DisableCoreHandler;
import nm20plugin.Nm20GetAirflowMeasurementHandler;
import nm20plugin.Nm20GetNodeOutletThermalMeasurementHandler;
import nm20plugin.Nm20RemoveNodePowerControlPolicyHandler;
import nm20plugin.Nm20SetNodePowerControlPolicyHandler;
import nm20plugin.PluginNm20Impl;

public class PluginPtasImpl extends PluginNm20Impl
{
    /**
     * Domain byte used in this class only for StatisticsDomainId.DYNAMIC_CUPS_DATA; domainId_0 to
     * domainId_2, used for the other domains, are not declared here and come from the superclass
     * chain.
     */
    public static byte domainId_3 = 0x03;

    /**
     * Port string handed to the IPMI instance's init in connect together with bmcAddress; 623 is
     * the standard RMCP port for IPMI over LAN.
     */
    public static String RMCP_PORT = "623";
	
	/**
	 * In this class these connection settings are assigned only by setNodeProperties, which resets
	 * each to an empty string when its property is absent; connect reads them to initialise the
	 * IPMI instance and set authentication.
	 */
	protected String bmcAddress = "";
	protected String bmcUser = "";
	protected String bmcPassword = "";
	protected String bmcKey = "";
    protected String bmcMacAddress = "";
    /**
     * Read by connect to decide whether the IPMI instance still needs init; connect itself never
     * changes it, setConnected is the only writer in this class.
     */
    protected boolean connected = false;
    protected byte sid = 0x00; // dummy SID = 0 for general commands
    /**
     * Capabilities object handed to PtasGetNodeCapabilitiesHandler by getNodeCapabilities;
     * getAvailablePowerSamplingPeriods proceeds only while it is non-null.
     */
    NodeCapabilities nodeCaps = new NodeCapabilities();

    /**
     * Executor behind every node command of this plugin. The instance initializer just below
     * copies its cmdExecutor into nm20Commands, which works only because this field is declared,
     * and therefore initialised, before that block runs.
     */
    private PtasCommandExecutor ptasCommand = new PtasCommandExecutor();
    { nm20Commands = ptasCommand.cmdExecutor; } // the policy handlers given this plugin reach the node through it
    
    public boolean isConnected()
    {
        return connected;
    }
    
    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }
    
    // handle event with an unsupport exception.
    private void unSupportFunction(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
    {
        // A null handler has nowhere to receive the report, so it is rejected by throwing instead.
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException();
        }

        // The null result plus exception is how unsupported cases reach the caller; the default
        // branch of every domain switch in this class and setNodeLocationInfo route here.
        nceh.handleEvent(null, new PluginUnsupportedOperationException());
    }

    public void getNodePowerMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        // Whole-platform reading with no domain byte; getNodePowerMeasurementEx is the variant
        // that can target CPU, memory or DYNAMIC_CUPS_DATA.
        Nm15GetPowerMeasurementHandler nm15GetPowerMeasurementHandler = new Nm15GetPowerMeasurementHandler(nceh, ptasCommand.cmdExecutor);
        nm15GetPowerMeasurementHandler.start();
    }

    public void getNodePowerMeasurementEx(NodeCommEventHandler nceh,
            StatisticsDomainId statisticsDomainId)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }

        byte val;
        // Maps the requested domain to the byte the handler sends: ENTIRE_PLATFORM to domainId_0,
        // CPU to domainId_1, MEMORY to domainId_2, DYNAMIC_CUPS_DATA to domainId_3 (0x03). A null
        // statisticsDomainId makes this enum switch throw NullPointerException.
        switch (statisticsDomainId)
        {
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;

            case CPU:
                val = domainId_1;
                break;

            case MEMORY:
                val = domainId_2;
                break;

            case DYNAMIC_CUPS_DATA:
                val = domainId_3;
                break;

            default: // unsupported statistics domain
                this.unSupportFunction(nceh);
                // Returning here is required: without it val would not be definitely assigned
                // before its use below and the method would not compile.
                return;
        }
        // This handler gets the domain byte, the plugin and the whole executor rather than
        // cmdExecutor; for a CPU request val is domainId_1.
        CUPSPowerMeasurementHandler cupsGetPowerMeasurementHandler = new CUPSPowerMeasurementHandler(val, nceh, this, ptasCommand);
        cupsGetPowerMeasurementHandler.start();
        
    }

    public void getNodeThermalMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        Nm15GetNodeThermalMeasurementHandler nm15GetNodeThermalMeasurementHandler = new Nm15GetNodeThermalMeasurementHandler(nceh, ptasCommand.cmdExecutor);
        nm15GetNodeThermalMeasurementHandler.start();
    }

    public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        // For any non-null handler this operation fails: the failure is delivered through
        // handleEvent with a null result and nothing is sent to the node.
        PluginOperationFailedException ex =
                new PluginOperationFailedException("This operation is not supported in Ptas plugin!");
        nceh.handleEvent(null, ex);
    }

    public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException
    {
        // Only nodeCaps is tested here, not nceh; when nodeCaps is null the problem is reported
        // through nceh and no handler starts.
        if ( this.nodeCaps == null)
        {
            nceh.handleEvent(null, new PluginIllegalArgumentException("The NodeCommEventHandler is null"));
            return;
        }
        // Without a domain argument the request goes to the nm15 handler, which receives no domain
        // byte at all.
        Nm15GetPowerSamplingPeriodHandler nm15GetPowerSamplingPeriodHandler =
                new Nm15GetPowerSamplingPeriodHandler(nceh, ptasCommand.cmdExecutor);
        nm15GetPowerSamplingPeriodHandler.start();
        return;

    }

    public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh,
            StatisticsDomainId statisticsDomainId)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        byte val;
        // Same four-way mapping as getNodePowerMeasurementEx, so DYNAMIC_CUPS_DATA is accepted
        // here and becomes 0x03.
        switch (statisticsDomainId)
        {
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;

            case CPU:
                val = domainId_1;
                break;

            case MEMORY:
                val = domainId_2;
                break;

            case DYNAMIC_CUPS_DATA:
                val = domainId_3;
                break;

            default: // unsupported statistics domain
                this.unSupportFunction(nceh);
                return;
        }
        PtasGetPowerSamplingPeriodHandler ptasGetPowerSamplingPeriodHandler = new PtasGetPowerSamplingPeriodHandler(val, nceh, this, ptasCommand);
        ptasGetPowerSamplingPeriodHandler.start();
    }

    public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        Nm15GetAvailableThermalSamplingPeriod nm15GetAvailableThermalSamplingPeriod =
                new Nm15GetAvailableThermalSamplingPeriod(nceh, ptasCommand.cmdExecutor);
        nm15GetAvailableThermalSamplingPeriod.start();
    }

    public void setPowerSamplingPeriod(NodeCommEventHandler nceh,
            int samplingPeriodInSeconds)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }

        // samplingPeriodInSeconds is not range-checked in this method; it goes to the handler
        // exactly as given.
        Nm15SetPowerSamplingPeriodHandler nm15SetPowerSamplingPeriodHandler = 
                new Nm15SetPowerSamplingPeriodHandler(samplingPeriodInSeconds,nceh, ptasCommand.cmdExecutor);
        nm15SetPowerSamplingPeriodHandler.start();
    }

    public void removePowerSamplingPeriod(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException("event handler is null");
        }

        Nm15RemovePowerSamplingPeriodHandler nm15RemovePowerSamplingPeriodHandler = 
                new Nm15RemovePowerSamplingPeriodHandler(nceh, ptasCommand.cmdExecutor);
        nm15RemovePowerSamplingPeriodHandler.start();
    }

    public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh,
            int samplingPeriodInSeconds, StatisticsDomainId statisticsDomainId)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }

        // Four-way domain mapping; the period and the domain byte both go to the Ptas handler, so
        // 30 seconds for MEMORY becomes the pair 30 and domainId_2.
        byte val;
        switch (statisticsDomainId)
        {
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;

            case CPU:
                val = domainId_1;
                break;

            case MEMORY:
                val = domainId_2;
                break;

            case DYNAMIC_CUPS_DATA:
                val = domainId_3;
                break;

            default: // unsupported statistics domain
                this.unSupportFunction(nceh);
                return;
        }
        PtasSetPowerSamplingPeriodHandler ptasSetPowerSamplingPeriodHandler =
                new PtasSetPowerSamplingPeriodHandler(samplingPeriodInSeconds, val, nceh, this, ptasCommand);
        ptasSetPowerSamplingPeriodHandler.start();
    }

    public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh,
            StatisticsDomainId statisticsDomainId)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        // Same mapping as the set variant, so a period removed for a domain uses the same byte it
        // was set with.
        byte val;
        switch (statisticsDomainId)
        {
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;

            case CPU:
                val = domainId_1;
                break;

            case MEMORY:
                val = domainId_2;
                break;

            case DYNAMIC_CUPS_DATA:
                val = domainId_3;
                break;

            default: // unsupported statistics domain
                this.unSupportFunction(nceh);
                return;
        }
        PtasRemovePowerSamplingPeriodHandler ptasRemovePowerSamplingPeriodHandler = 
                new PtasRemovePowerSamplingPeriodHandler(val, nceh, this, ptasCommand);
        ptasRemovePowerSamplingPeriodHandler.start();
    }

    public void setThermalSamplingPeriod(NodeCommEventHandler nceh,
            int samplingPeriodInSeconds)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        // Thermal sampling has no domain variant; the period goes to the nm15 handler unchanged.
        Nm15SetThermalSamplingPeriodHandler nm15SetThermalSamplingPeriodHandler = 
                new Nm15SetThermalSamplingPeriodHandler(samplingPeriodInSeconds, nceh, ptasCommand.cmdExecutor);
        nm15SetThermalSamplingPeriodHandler.start();
    }

    public void removeThermalSamplingPeriod(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        Nm15RemoveThermalSamplingPeriodHandler nm15RemoveThermalSamplingPeriodHandler = new Nm15RemoveThermalSamplingPeriodHandler(nceh, ptasCommand.cmdExecutor);
        nm15RemoveThermalSamplingPeriodHandler.start();
    }

    public void getNodePowerMeasurementInCorrectionTime(
            NodeCommEventHandler nceh) throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException("event handler is null");
        }

            // Like getNodePowerMeasurement this takes no domain byte and passes only the handler
            // and cmdExecutor.
            Nm15GetPowerMeasurementInCorrectionTimeHandler nm15GetPowerMeasurementInCorrectionTimeHandler = 
                    new Nm15GetPowerMeasurementInCorrectionTimeHandler(nceh, ptasCommand.cmdExecutor);
            nm15GetPowerMeasurementInCorrectionTimeHandler.start();
    }

    public void getNodePowerControlPolicy(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }


        Nm15GetNodePowerControlPolicyHandler nm15GetNodeControlPolicyHandler = new Nm15GetNodePowerControlPolicyHandler(nceh, ptasCommand.cmdExecutor);
        nm15GetNodeControlPolicyHandler.start();
    }

    public void setNodePowerControlPolicy(NodeCommEventHandler nceh,
            ControlPolicy controlPolicy) throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        // This handler receives the plugin instead of cmdExecutor and no domain byte, whereas
        // setNodePowerControlPolicyEx adds one.
        Nm15SetNodePowerControlPolicyHandler nm15SetNodeControlPolicyHandler = new Nm15SetNodePowerControlPolicyHandler(controlPolicy, nceh, this);
        nm15SetNodeControlPolicyHandler.start();
    }


    public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh,
            ControlPolicy controlPolicy, StatisticsDomainId statisticsDomainId)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        // Policy domains stop at MEMORY: unlike the measurement and sampling mappings there is no
        // DYNAMIC_CUPS_DATA case, so that value falls to the default branch and is reported as
        // unsupported.
        byte val;
        switch (statisticsDomainId)
        {
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;

            case CPU:
                val = domainId_1;
                break;

            case MEMORY:
                val = domainId_2;
                break;

            default: // unsupported statistics domain
                this.unSupportFunction(nceh);
                return;
        }
        Nm20SetNodePowerControlPolicyHandler nm20SetNodeControlPolicyHandler = new Nm20SetNodePowerControlPolicyHandler(controlPolicy, val, nceh, this);
        nm20SetNodeControlPolicyHandler.start();
    }

    public void removeNodePowerControlPolicy(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException
    {

        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        // No domain byte here; removeNodePowerControlPolicyEx is the variant that chooses one.
        Nm15RemoveNodePowerControlPolicyHandler nm15RemoveNodeControlPolicyHandler = 
                new Nm15RemoveNodePowerControlPolicyHandler(nceh, ptasCommand.cmdExecutor);
        nm15RemoveNodeControlPolicyHandler.start();
    }

   
    public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh)
        throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        // Takes neither a domain byte nor a policy, only the handler and cmdExecutor.
        Nm20ClearAllNodeManagerPoliciesHandler nm20ClearAllNodeManagerPoliciesHandler = 
                new Nm20ClearAllNodeManagerPoliciesHandler(nceh, ptasCommand.cmdExecutor);
        nm20ClearAllNodeManagerPoliciesHandler.start();
    }


    public void getNodePowerDrawRange(NodeCommEventHandler nceh,
            StatisticsDomainId statisticsDomainId)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        
        //support entire platform only
        if ( statisticsDomainId != StatisticsDomainId.ENTIRE_PLATFORM)
        {
            // A null statisticsDomainId also lands here, because the != test does not dereference
            // it, so it is reported as unsupported instead of throwing.
            this.unSupportFunction(nceh);
            return;
        }

        // Domain byte is fixed to domainId_0, the only value the check above lets through.
        Nm15GetNodePowerDrawRangeHandler nm15GetNodePowerDrawRangeHandler = new Nm15GetNodePowerDrawRangeHandler(nceh, ptasCommand.cmdExecutor, domainId_0);
        nm15GetNodePowerDrawRangeHandler.start();
    }

    public void setNodePowerDrawRange(NodeCommEventHandler nceh,
            PowerDrawRange powerDrawRange)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        
        // powerDrawRange is passed on without a null check and without a domain byte.
        Nm15SetNodePowerDrawRangeHandler nm15SetNodePowerDrawRangeHandler = new Nm15SetNodePowerDrawRangeHandler(powerDrawRange, nceh, ptasCommand.cmdExecutor);
        nm15SetNodePowerDrawRangeHandler.start();
    }

    public void connect(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException, PluginInitializationException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        // The IPMI instance is initialised only while connected is false; when it is true, init
        // and setTimeout are skipped, so an address or timeout changed through setNodeProperties
        // is not re-applied by this block, though authentication below is set on every call.
        if( !isConnected())
        {
            try{
                // bmcAddress has to be set by setNodeProperties first; if the address property was
                // absent it is an empty string at this point.
                ptasCommand.getIpmiInstance().init(bmcAddress, RMCP_PORT);
                ptasCommand.getIpmiInstance().setTimeout(timeout);
                ptasCommand.setIPAddress(bmcAddress);
            }
            catch ( PluginInitializationException e){
                throw e;
            }
            
        }
        try
        {
            // ipmiCipherSuite is inherited and updated by setNodeProperties. AUTO matches in any
            // case, so 'auto' also selects the four-argument overload with no explicit suite. If
            // the field is null this call throws NullPointerException.
            if ( this.ipmiCipherSuite.equalsIgnoreCase("AUTO") )
            {
                ptasCommand.getIpmiInstance().setAuthenticationParams(bmcAddress, bmcUser, bmcPassword, bmcKey);
            }
            else
            { // cipher suite0,1,2,3,17 are supported
                if ( this.ipmiCipherSuite.equalsIgnoreCase("0") ||
                     this.ipmiCipherSuite.equalsIgnoreCase("1") ||
                     this.ipmiCipherSuite.equalsIgnoreCase("2") ||
                     this.ipmiCipherSuite.equalsIgnoreCase("3") ||
                     this.ipmiCipherSuite.equalsIgnoreCase("17"))
                {
                    // Only the five listed strings reach parseInt, so it cannot fail here: '17'
                    // becomes 17 and selects the five-argument overload, while ' 3' with a leading
                    // space or '4' goes to the else branch.
                    ptasCommand.getIpmiInstance().setAuthenticationParams(bmcAddress, bmcUser, bmcPassword, bmcKey, Integer.parseInt(this.ipmiCipherSuite));
                }
                else //set authentication param fail with not support cipher suite
                {
                    // Thrown after any init above but before the connect handler is created, so
                    // for an invalid suite such as '4' no connect handler is started.
                    throw new PluginIllegalArgumentException("Invalid ipmi sipher suite :"+this.ipmiCipherSuite);
                }
            }
        }
        catch ( PluginIllegalArgumentException e)
        {
            throw e;
        }
        // Authentication parameters are set synchronously before this handler starts; the handler
        // gets the plugin and the executor.
        PtasConnectHandler connectHandler = new PtasConnectHandler(nceh,this,ptasCommand);
        connectHandler.start();
        
        return;
    }
	
	public void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        // Does not check connected; the disconnect handler gets the plugin and executor just as
        // the connect handler does.
        PtasDisconnectHandler disconnectHandler = new PtasDisconnectHandler(nceh,this,ptasCommand);
        disconnectHandler.start();
    }
        
    
    public void getNodeSysInfo(NodeCommEventHandler nceh)
        throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        // System information is gathered by a Ptas handler that gets the plugin and executor.
        PtasGetNodeSysInfoHandler getNodeSysInfoHandler = new PtasGetNodeSysInfoHandler(nceh,this,ptasCommand);
        getNodeSysInfoHandler.start();
    }

    public void setNodeEventsDestinationAddress(
            NodeCommEventHandler nceh, InetAddress destinationAddress)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        // destinationAddress goes to the handler together with cmdExecutor and is not checked in
        // this method.
        Nm15SetNodeEventsDestinationAddressHandler nm15SetNodeEventsDestinationAddressHandler =
                new Nm15SetNodeEventsDestinationAddressHandler(destinationAddress, nceh, ptasCommand.cmdExecutor);
        nm15SetNodeEventsDestinationAddressHandler.start();
    }

    public void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        // This and the event methods below call an IPMI instance directly without a handler
        // object; this one reaches it through cmdExecutor, while sendTestPlatformEvent and
        // registerOnEvents use ptasCommand.getIpmiInstance().
        ptasCommand.cmdExecutor.getIpmiInstance().clearNodeEventsDestinationAddress(nceh);
    }

    public void sendTestPlatformEvent(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        ptasCommand.getIpmiInstance().sendTestPlatformEvent(nceh);
    }

    public void verifyEventRoute(
            NodeCommEventHandler nceh,
            InetAddress localAddress)
            throws PluginIllegalArgumentException
    {
        // Both arguments go straight to the IPMI instance, which takes them in the opposite order,
        // localAddress first.
        ptasCommand.getIpmiInstance().verifyEventRoute(localAddress,nceh);
    }

    public void registerOnEvents(NodeCommEventHandler nceh,
            NodeCapabilityType[] requestedNodeEventStatus)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        // The requested event types are forwarded to the IPMI instance as given.
        ptasCommand.getIpmiInstance().registerOnEvents(requestedNodeEventStatus,nceh);
    }

    public void deregisterOnEvents(NodeCommEventHandler nceh,
            NodeCapabilityType[] eventTypesToDeregister)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        ptasCommand.cmdExecutor.getIpmiInstance().deregisterOnEvents(eventTypesToDeregister, nceh);
    }

    //this method will call handleEvent of INodeCommEventHandler
    public void getNodeSelState(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        // The capability test uses the executor's IPMI node capabilities, not the nodeCaps field.
        // Only when SEL status monitoring is listed is the measurement requested; otherwise the
        // handler receives a PluginOperationFailedException with a null result.
        if(ptasCommand.cmdExecutor.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.MONITORING_SEL_STATUS))
        {
            PluginLogger.trace(ptasCommand.cmdExecutor.getBmcIp() + "start get sel state");
            ptasCommand.cmdExecutor.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_SEL_STATUS,nceh);
        }
        else
        {
            PluginOperationFailedException ex =
                new PluginOperationFailedException("Getting Node SEL state is not supported on this node!");
            nceh.handleEvent(null, ex);
        }
    }

    public PlatformEventData parsePlatformEvent(byte[] rawEvent)
            throws PluginIllegalArgumentException
    {
        // Synchronous, unlike the other operations: the raw event bytes are parsed and the result
        // returned to the caller, with no handler involved.
        return ptasCommand.getIpmiInstance().parsePlatformEvent(rawEvent);
    }


    public void getNodePowerOnOffState(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        // Power state is read through the generic getMeasurement with MONITORING_SYSTEM_ON_STATUS,
        // the same path getNodeSelState uses for SEL status, but without a capability check first.
        ptasCommand.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS, nceh);
    }

    public void setNodePowerOnOffState(NodeCommEventHandler nceh,
            SystemOnStatusData systemOnStatus, 
            boolean useSoftShutdown) 
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        // systemOnStatus and useSoftShutdown are forwarded unchanged to the IPMI instance together
        // with the handler.
        ptasCommand.getIpmiInstance().setNodePowerOnOffStatus(systemOnStatus, useSoftShutdown, nceh);
    }


    /**
     * Always returns null, so callers must treat a null engine ID as not available from this
     * plugin.
     */
    public byte[] getNodeSNMPEngineID()
    {
        // not support
        return null;
    }

    @Override
    public boolean setNodeProperties(Properties nodeProperties)
    throws PluginIllegalArgumentException
    {
        // Null or empty properties return false and leave every field untouched. Otherwise each
        // tracked key is compared with the stored value, and ret becomes true when any of them is
        // updated.
        if((nodeProperties != null) && (nodeProperties.size() != 0))
        {
            boolean ret = false; //means no change
            //update IPMI cipher suite
            String newIpmiCipherSuite = nodeProperties.getProperty(EntityProperty.IPMI_CIPHER_SUITE.toString());
            // Compared with equals, so case matters: going from 'AUTO' to 'auto' counts as a
            // change even though connect treats both the same way.
            if(newIpmiCipherSuite != null) //AUTO {0-3,17}
            {
                if(!newIpmiCipherSuite.equals(this.ipmiCipherSuite))
                {
                    this.ipmiCipherSuite = newIpmiCipherSuite;
                    ret = true; //property changed
                }
            }
            else //cipher property is removed,set cipher to AUTO
            {
                // Removing the property resets the suite to AUTO, reported as a change only if the
                // old value was null or anything other than AUTO in any case.
                if((this.ipmiCipherSuite == null) || !this.ipmiCipherSuite.equalsIgnoreCase("AUTO"))
                {
                    ret = true; //property changed
                }
                this.ipmiCipherSuite = "AUTO";
            }
                        
            //update BMC address
            if(nodeProperties.containsKey(EntityProperty.BMC_ADDRESS.toString()))
            {
                // containsKey can be true while getProperty returns null, because
                // Properties.getProperty ignores non-String values; such an entry leaves
                // bmcAddress unchanged.
                String newBmcAddress = nodeProperties.getProperty(EntityProperty.BMC_ADDRESS.toString());
                if((newBmcAddress != null) && !newBmcAddress.equals(this.bmcAddress))
                {
                    this.bmcAddress = newBmcAddress;
                    ret = true;  //property changed
                }
            } 
            else //BMC address property is removed.
            {
                // An absent address becomes an empty string, which connect would then pass to init
                // and setAuthenticationParams.
                this.bmcAddress = "";
            }
            
            // Update BMC user 
            if(nodeProperties.containsKey(EntityProperty.BMC_USER.toString()))
            {
               // User, password, key and MAC follow the same pattern as the address: a non-null
               // value different from the stored one is saved and flags a change, and an absent
               // key resets the field to an empty string.
               String newBmcUser = nodeProperties.getProperty(EntityProperty.BMC_USER.toString());
               if((newBmcUser != null) && !newBmcUser.equals(this.bmcUser))
               {
                   this.bmcUser = newBmcUser;
                   ret = true;
               }
            } 
            else //BMC user property is removed.
            {
                this.bmcUser = "";
            }
            
            //Update password of BMC 
            if(nodeProperties.containsKey(EntityProperty.BMC_PASSWORD.toString()))
            {
               String newBmcPassword = nodeProperties.getProperty(EntityProperty.BMC_PASSWORD.toString());
               if((newBmcPassword != null ) && !newBmcPassword.equals(this.bmcPassword))
               {
                   this.bmcPassword = newBmcPassword;
                   ret = true;
               }
            }
            else //BMC password property is removed.
            {
                this.bmcPassword = "";
            }
            
            //Update Ipmi key 
            if(nodeProperties.containsKey(EntityProperty.BMC_KEY.toString()))
            {
                String newBmcKey = nodeProperties.getProperty(EntityProperty.BMC_KEY.toString()); 
                if((newBmcKey != null) && !newBmcKey.equals(this.bmcKey))
                {
                    this.bmcKey = newBmcKey;
                    ret = true;
                }
            }
            else //BMC Key property is removed.
            {
                this.bmcKey = "";
            }
            
            // Update Mac Address 
            if(nodeProperties.containsKey(EntityProperty.BMC_MAC_ADDRESS.toString()))
            {
                String newBmcMacAddress = nodeProperties.getProperty(EntityProperty.BMC_MAC_ADDRESS.toString());
                if((newBmcMacAddress != null) && !newBmcMacAddress.equals(this.bmcMacAddress))
                {
                    this.bmcMacAddress = newBmcMacAddress;
                    ret = true;
                }
            }
            else //Mac Address property is removed.
            {
                this.bmcMacAddress = "";
            }
            
            //Update timeout property
            if(nodeProperties.containsKey(EntityProperty.REQUESTED_TIMEOUT.toString()))
            {
                // Integer.parseInt throws NumberFormatException for a value such as '5s', which
                // leaves this method after the earlier fields were already updated. With a stored
                // timeout of 3, the value '5' sets timeout to 5 and ret to true.
                int newTimeout = Integer.parseInt(nodeProperties.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString()));
                if( newTimeout != this.timeout)
                {
                    this.timeout = newTimeout;
                    ret = true;
                }
            }
            else //timeout property is removed.
            {
                // A missing timeout falls back to 3; connect passes timeout to setTimeout only
                // when it initialises the IPMI instance.
                this.timeout = 3; //default timeout
            }            
            return ret;
        }
        else //nodeProperties is empty or null.
        {
            return false;
        }
        
    }

    public void getNodeCapabilities(NodeCommEventHandler nceh)
    throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException();
        }
        // Hands over the plugin's own nodeCaps object, so anything the handler records in it is
        // visible through the field afterwards.
        PtasGetNodeCapabilitiesHandler getCapabilitiesHandler = new PtasGetNodeCapabilitiesHandler(nceh,this,nodeCaps, ptasCommand );
        getCapabilitiesHandler.start();
    }

    public void recycleNodeEventResource(NodeCommEventHandler nceh,
            String strEventData) throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // strEventData is passed unchanged to the IPMI instance together with the handler.
        ptasCommand.getIpmiInstance().recycleNodeEventResource(strEventData,nceh);
    }

    /**
     * Ignores info and reports the operation as unsupported through unSupportFunction, which also
     * throws on a null handler.
     */
    public void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info)
            throws PluginIllegalArgumentException 
    {
        //not support
        unSupportFunction(nceh);
    }

    public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh,
            StatisticsDomainId statisticsDomainId)
        throws PluginIllegalArgumentException 
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        byte val;
        // Same three-domain mapping as setNodePowerControlPolicyEx; DYNAMIC_CUPS_DATA and any
        // other value end in an unsupported report.
        switch (statisticsDomainId)
        {
            case ENTIRE_PLATFORM:
                val = domainId_0;
                break;

            case CPU:
                val = domainId_1;
                break;

            case MEMORY:
                val = domainId_2;
                break;

            default: // unsupported statistics domain
                this.unSupportFunction(nceh);
                return;
        }

        // In this constructor the domain byte comes last, after the handler and cmdExecutor.
        Nm20RemoveNodePowerControlPolicyHandler nm20RemoveNodeControlPolicyHandler = new Nm20RemoveNodePowerControlPolicyHandler(nceh, ptasCommand.cmdExecutor, val);
        nm20RemoveNodeControlPolicyHandler.start();

    }
    
    public void getStaticCUPSData(NodeCommEventHandler nceh)
    throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        // Static CUPS data takes no domain argument; the handler gets the plugin and executor.
        StaticCUPSDataHandler getStaticCUPSDataHandler = new StaticCUPSDataHandler(nceh,this, ptasCommand);
        getStaticCUPSDataHandler.start();
    }
    
    public void disableCore(int coreNumber, NodeCommEventHandler nceh) 
    throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        
        // 0 to 127 is exactly the non-negative range of a signed byte, so the cast below keeps the
        // value: 127 becomes 0x7F, while 128 would wrap to -128 and is rejected here first.
        if((coreNumber < 0) || (coreNumber > 127)) //out of range [0,127]
        {
            throw new PluginIllegalArgumentException("incorrect core number to disable");
        }
        
        Nm20DisableCoreHandler nm20DisableCoreHandler = new Nm20DisableCoreHandler(nceh, ptasCommand.cmdExecutor, (byte) coreNumber);    
        nm20DisableCoreHandler.start();
    }
    
    public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh) 
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        // Outlet thermal readings come from an nm20 handler with no domain or range arguments.
        Nm20GetNodeOutletThermalMeasurementHandler nm20GetNodeOutletThermalMeasurementHandler = 
                new Nm20GetNodeOutletThermalMeasurementHandler(nceh, ptasCommand.cmdExecutor);
        nm20GetNodeOutletThermalMeasurementHandler.start();
    }
    
    public void getNodeAirflowMeasurement(NodeCommEventHandler nceh) 
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }

        // Airflow is read the same way, from an nm20 handler given only the handler and
        // cmdExecutor.
        Nm20GetAirflowMeasurementHandler nm20GetAirflowMeasurementHandler = 
                new Nm20GetAirflowMeasurementHandler(nceh, ptasCommand.cmdExecutor);
        nm20GetAirflowMeasurementHandler.start();
    }
    
    public void getLoadfactors(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        // Load factors are read by a handler given the plugin and executor; setLoadfactors below
        // validates values before writing them.
        GetLoadfactorsHandler dataHandler = new GetLoadfactorsHandler(nceh, this, ptasCommand);
        dataHandler.start();
    }

    public void setLoadfactors(NodeCommEventHandler nceh, Loadfactors loadfactors)
            throws PluginIllegalArgumentException
    {
        if ( null == nceh)
        {
            throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
        }
        // The four factors must add up to exactly 100: 40+30+20+10 passes, while 40+30+20+5 = 95
        // is rejected before any handler starts.
        if(100 != loadfactors.CPUVal+loadfactors.MemVal+loadfactors.StorageVal + loadfactors.NetVal)
        {
            throw new PluginIllegalArgumentException("The sum of the factors is not equal to 100");
        }

        // The validated factors object is handed to the handler as is, together with the plugin
        // and executor.
        SetLoadfactorsHandler dataHandler = new SetLoadfactorsHandler(nceh, this, ptasCommand, loadfactors);
        dataHandler.start();
    }
}
