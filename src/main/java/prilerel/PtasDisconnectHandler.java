/*
 * Tears down a node's CUPS session as an asynchronous state machine. start sends a stop command,
 * and each reply comes back to handleEvent, which reads it according to disConnectPhase and sends
 * the next command: stop, then deinit, then IPMI disconnect. disConnectPhase links each command to
 * its reply, so it is set before every send. Failures go through stopWithException, which counts
 * them against PtasConstants.MaxRetryTimes. A communication failure retries from a reconnect and a
 * state query that decides whether a stop is still needed. The external handler receives (null,
 * null) when there is no session, the disconnect reply on success, or (false, exception) once
 * retries run out.
 */
package prilerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;

public class PtasDisconnectHandler extends PtasHandlerBase
{
    /**
     * Counts failures across the whole teardown and is never reset, so MaxRetryTimes limits the
     * total failures over all phases, not the failures in one phase.
     */
    private int retryTimes = 0;
    /**
     * Records which command is outstanding; handleEvent reads the reply by this phase, and reStart
     * resends the command for it.
     */
    private DisConnectPhase disConnectPhase;
    Throwable exp;
    PtasCommandExecutor ptasCommand;

    public PtasDisconnectHandler(NodeCommEventHandler callback, PluginPtasImpl node, PtasCommandExecutor ptasCommand)
    {
        super(callback, node);
        this.ptasCommand = ptasCommand;
    }

    @Override
    public int start()
    {
        // A zero sid means there is no CUPS session to stop, so completion is reported at once
        // with no IPMI traffic.
        if (node.sid == 0)
        {
            externalEventHandler.handleEvent(null, null);
            return 0;
        }

        // Set before the command so that its reply is handled as a stop reply.
        disConnectPhase = DisConnectPhase.PTAS_STOP_CUPS;
        ptasCommand.stopPtas(this, node.sid);
        // Only the low byte is logged; for example, a sid of 0x1A3 logs as "a3".
        PluginLogger.info("stop CUPS with sid = " + Integer.toHexString(node.sid & 0xff));

        return 0;
    }

    /**
     * Resends the command for the current phase. Each case assigns the phase it already holds, so
     * the phase stays the same; only a communication failure has moved it to PTAS_CONNECT before
     * this call.
     */
    private int reStart()
    {
        switch (disConnectPhase)
        {
            // Reached after a communication failure. The reply to this connect lands in
            // PTAS_CONNECT, which queries the CUPS state instead of assuming how far the earlier
            // attempt got.
            case PTAS_CONNECT:
                disConnectPhase = DisConnectPhase.PTAS_CONNECT;
                ptasCommand.getIpmiInstance().connect(this);
                break;
            case PTAS_GET_STATE:
                disConnectPhase = DisConnectPhase.PTAS_GET_STATE;
                ptasCommand.getPtasState(this);
                break;
            case PTAS_STOP_CUPS:
                disConnectPhase = DisConnectPhase.PTAS_STOP_CUPS;
                ptasCommand.stopPtas(this, node.sid);
                break;
            case PTAS_DEINIT_CUPS:
                disConnectPhase = DisConnectPhase.PTAS_DEINIT_CUPS;
                ptasCommand.deinitPtas(this);
                break;
            // Resending the disconnect also marks the node disconnected; sid is cleared only when
            // the disconnect reply arrives.
            case PTAS_DISCONNECTED:
                node.setConnected(false);
                ptasCommand.getIpmiInstance().disconnect(this);
                break;
            default:
                break;
        }
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e)
    {
        // An error from the executor, in any phase, goes through retry counting instead of the
        // phase logic.
        if (e != null)
        {
            PluginLogger.error("[" + node.bmcAddress + "], excetion: " + e.toString());
            stopWithException(e);
            return 0;
        }

        switch (disConnectPhase)
        {
            // After a reconnect, the state reply decides whether a stop is still needed or only
            // the disconnect remains.
            case PTAS_CONNECT:
                disConnectPhase = DisConnectPhase.PTAS_GET_STATE;
                // A synchronous throw while sending counts as a failure, the same as an error
                // reply.
                try
                {
                    ptasCommand.getPtasState(this);
                }
                catch (Exception e1)
                {
                    stopWithException(e1);
                }
                break;
            case PTAS_GET_STATE:
                onGetState((IpmiPayloadResponse) result);
                break;
            case PTAS_STOP_CUPS:
                // A failed reply keeps the phase, so the retry resends the stop. The phase is advanced
                // before the next command because its reply is dispatched on the new phase.
                if (!onRespond((IpmiPayloadResponse) result))
                    break;
                disConnectPhase = DisConnectPhase.PTAS_DEINIT_CUPS;
                try
                {
                    ptasCommand.deinitPtas(this);
                }
                catch (Exception e1)
                {
                    stopWithException(e1);
                }
                break;
            case PTAS_DEINIT_CUPS:
                if (!onRespond((IpmiPayloadResponse) result))
                    break;
                // The disconnect is the last command; its reply arrives in PTAS_DISCONNECTED,
                // which reports completion.
                disConnectPhase = DisConnectPhase.PTAS_DISCONNECTED;
                ptasCommand.getIpmiInstance().disconnect(this);
                break;
            case PTAS_DISCONNECTED:
                // With sid cleared, a later start reports completion at once.
                node.sid = 0; // reset sid to zero
                node.setConnected(false);
                // The disconnect reply is passed through as the final result.
                externalEventHandler.handleEvent(result, e);
                break;
            default:
                break;
        }

        return 0;
    }

    private void stopWithException(Throwable e)
    {
        // Pre-increment: with MaxRetryTimes of 3, the first and second failures retry and the
        // third reports failure with a false result.
        if (++retryTimes >= PtasConstants.MaxRetryTimes)
        {
            PluginLogger.error("[" + node.bmcAddress + "], stop ptas error sid=" + Integer.toHexString(node.sid & 0xff));
            externalEventHandler.handleEvent(false, e);
        }
        else
        {
            exp = null;

            // Only communication failures reconnect; other failures, such as a non-success
            // completion code, resend the current phase's command.
            if (e instanceof PluginCommunicationException)
            {
                disConnectPhase = DisConnectPhase.PTAS_CONNECT;
            }

            reStart();
        }
    }

    /**
     * Returns true when the reply has a successful completion code. Otherwise the retry or the
     * final failure has already been started, and the caller only stops.
     */
    private boolean onRespond(IpmiPayloadResponse rspMsg)
    {
        try
        {
            rspMsg.verifySuccessfulCompletion();
        }
        catch (PluginOperationFailedException pe)
        {
            stopWithException(pe);
            return false;
        }
        return true;
    }

    /**
     * The first additional data byte is the CUPS state: 2 and 1 still need a stop, while 0 and any
     * other value only close the session that the retry opened.
     */
    private void onGetState(IpmiPayloadResponse rspMsg)
    {
        try
        {
            rspMsg.verifySuccessfulCompletion();
        }
        catch (PluginOperationFailedException pe)
        {
            stopWithException(pe);
            return;
        }

        byte data[] = rspMsg.getAddData();

        // An empty payload counts as a failure and is retried; the check also keeps data[0] in
        // bounds.
        if (data.length == 0)
        {
            stopWithException(new PluginOperationFailedException("Invalid response message length"));
            return;
        }

        if (data[0] == PtasConstants.PTAS_STATE_RUNNING)
        {
            // CUPS_CONTROLLING
            disConnectPhase = DisConnectPhase.PTAS_STOP_CUPS;
            try
            {
                ptasCommand.stopPtas(this, node.sid);
            }
            catch (Exception e1)
            {
                stopWithException(e1);
            }
        }
        else if (data[0] == PtasConstants.PTAS_STATE_INITIALIZED)
        {
            // CUPS_INITIALISED
            disConnectPhase = DisConnectPhase.PTAS_STOP_CUPS;
            try
            {
                ptasCommand.stopPtas(this, node.sid);
            }
            catch (Exception e1)
            {
                stopWithException(e1);
            }
        }
        else if (data[0] == PtasConstants.PTAS_STATE_UNINITIALIZED)
        {
            // UNINITIALISED
            node.sid = 0;
            // No session is left to stop, so the node is marked disconnected and only the IPMI
            // session opened for the retry is closed; its reply then reports completion.
            node.setConnected(false);
            disConnectPhase = DisConnectPhase.PTAS_DISCONNECTED;
            ptasCommand.getIpmiInstance().disconnect(this);
        }
        else
        {
            // Invalid State
            node.sid = 0;
            node.setConnected(false);
            disConnectPhase = DisConnectPhase.PTAS_DISCONNECTED;
            ptasCommand.getIpmiInstance().disconnect(this);
        }
    }

}
