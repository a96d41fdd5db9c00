/*
 * Common base for the PTAS handlers. It holds the node and the external handler that receives each
 * final result, requires a start method that sends the first request, and ignores events unless a
 * subclass overrides handleEvent.
 */
package prilerel;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public abstract class PtasHandlerBase implements NodeCommEventHandler
{
    protected NodeCommEventHandler externalEventHandler;
    protected PluginPtasImpl node;

    public PtasHandlerBase(NodeCommEventHandler callback, PluginPtasImpl node)
    {
        this.externalEventHandler = callback;
        this.node = node;
    }

    public abstract int start();

    @Override
    public int handleEvent(Object result, Throwable e)
    {
        return 0;
    }
}
