/*
 * Handles a request for a PTAS node's power sampling period. Domain 3 is answered at once with a
 * null result and no error. Any other domain is passed to an Nm20GetPowerSamplingPeriodHandler,
 * which is built with the same event handler and the underlying command executor.
 */
package prilerel;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import nm20plugin.Nm20GetPowerSamplingPeriodHandler;

public class PtasGetPowerSamplingPeriodHandler extends PtasHandlerBase {

    private Nm20GetPowerSamplingPeriodHandler nm20GetPowerSamplingPeriodHandler;
    private byte domainId;
    /**
     * Holds the same reference that the base class keeps as externalEventHandler.
     */
    private NodeCommEventHandler callback;

    public PtasGetPowerSamplingPeriodHandler(byte domainId,
                                             NodeCommEventHandler eventHandler,
                                             PluginPtasImpl node,
                                             PtasCommandExecutor commands) {
        super(eventHandler, node);
        // Built at construction, even for domain 3, which never starts it.
        nm20GetPowerSamplingPeriodHandler = new Nm20GetPowerSamplingPeriodHandler(domainId, eventHandler, commands.cmdExecutor);
        this.domainId = domainId;
        this.callback = eventHandler;
    }


    @Override
    public int start() {
        if (domainId == PluginPtasImpl.domainId_3) {
            // No query for domain 3; report completion directly.
            callback.handleEvent(null, null);
        } else {
            nm20GetPowerSamplingPeriodHandler.start();
        }
        return 0;
    }
}
