/*
 * Takes a node through connect, NM capability read, PTAS capability query, CUPS init and CUPS
 * start, one asynchronous reply per step. handleEvent advances connectPhase on each reply. A
 * successful start stores the returned session id in node.sid, marks the node connected and
 * reports true. Any failure ends in a disconnect whose reply leads to stopWithException. That
 * method resumes one phase back through reStart until MaxRetryTimes failures, then reports false.
 */
package prilerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;

/**
 * this class handle the node connect event
 */

public class PtasConnectHandler extends PtasHandlerBase {
	
	private int retryTimes;
	private ConnectPhase connectPhase;

	Throwable exp; // current exception in process
	/**
	 * Set when a transport error forced a disconnect; the next event, that disconnect's reply,
	 * then goes straight to stopWithException with the stored exp.
	 */
	boolean needRestart = false;
	/**
	 * Marks the next event as the reconnect reply, not the resumed step's own reply, so that
	 * step's check is skipped and its follow-up command is sent.
	 */
	boolean bRetry = false;
	
	PtasCommandExecutor ptasCommand;

	public PtasConnectHandler(NodeCommEventHandler callback, PluginPtasImpl node,
			PtasCommandExecutor ptasCommand) {
		super(callback, node);
		retryTimes = 0;
		
		this.ptasCommand = ptasCommand;
	}
	
	@Override
	public int start() {
		connectPhase = ConnectPhase.PTAS_CONNECTED;
		ptasCommand.getIpmiInstance().connect(this);
		return 0;
	}

	/**
	 * Resumes one phase back. For example, a failure in PTAS_START_CUPS resumes at PTAS_INIT_CUPS,
	 * and after connect that case skips onInit and sends startPtas again. NM_GET_CAPAB falls to
	 * default and restarts from the connect event.
	 */
	private int reStart() {
		switch (connectPhase) {
		case PTAS_CONNECTED:
			connectPhase = ConnectPhase.PTAS_CONNECTED;
			break;
		case PTAS_GET_CAPAB:
			connectPhase = ConnectPhase.PTAS_CONNECTED;
			break;
		case PTAS_INIT_CUPS:
			connectPhase = ConnectPhase.PTAS_GET_CAPAB;
			break;
		case PTAS_START_CUPS:
			connectPhase = ConnectPhase.PTAS_INIT_CUPS;
			break;

		default:
			connectPhase = ConnectPhase.PTAS_CONNECTED;
			break;
		}
		// Resumed at PTAS_CONNECTED, the connect event is handled as it is, so nothing is skipped.
		bRetry = connectPhase != ConnectPhase.PTAS_CONNECTED;
		ptasCommand.getIpmiInstance().connect(this);
		return 0;
	}
	
	@Override
	public int handleEvent(Object response, Throwable e) {
		// This check comes first so the disconnect reply ends the failed attempt once, even if
		// that reply itself carries an error.
		if (needRestart) {
			needRestart = false;
			stopWithException(exp);
			return 0;
		}

		if (e != null) {
			PluginLogger.error("[" + node.bmcAddress + "], excetion: "
					+ e.toString());
			node.setConnected(false);
			
			// In PTAS_DISCONNECTED a disconnect has already been sent, so the error goes straight
			// to the retry count.
			if (connectPhase != ConnectPhase.PTAS_DISCONNECTED) {
				exp = e;
				needRestart=true;
				ptasCommand.getIpmiInstance().disconnect(this);
			} else {
				stopWithException(e);
			}
			return 0;
		}

		switch (connectPhase) {

		// handle CONNECT event
		case PTAS_CONNECTED:
			connectPhase = ConnectPhase.NM_GET_CAPAB;
			ptasCommand.cmdExecutor.getIpmiInstance().getNodeCapabilities(this);
			break;
		case NM_GET_CAPAB:
			NodeCapabilities ipmiNodeCapabilities = (NodeCapabilities) response;
			ptasCommand.cmdExecutor.setIpmiNodeCapabilities(ipmiNodeCapabilities);

			// A failed SDR scan is only logged; the connect carries on.
			if (!ptasCommand.cmdExecutor.scanNmSdr()) {
				PluginLogger
						.warn("Failed to locate NM Discovery SDR after scanning all SDRs, will use BMC address");
			}
			try {
				connectPhase = ConnectPhase.PTAS_GET_CAPAB;
				ptasCommand.getPtasCapabilities(this);
			} catch (Exception e1) {
				onRecvException(e1);
			}
			
			break;
		case PTAS_GET_CAPAB:
			if(bRetry){
				bRetry=false;
			}else if(!onRecvOptCapabilities((IpmiPayloadResponse) response))
				break;
			
			connectPhase = ConnectPhase.PTAS_INIT_CUPS;
			ptasCommand.initPtas(this);
			break;

		case PTAS_INIT_CUPS:
			if(bRetry){
				bRetry=false;
			}else if(!onInit((IpmiPayloadResponse) response))
				break;
			
			connectPhase = ConnectPhase.PTAS_START_CUPS;
			ptasCommand.startPtas(this);
			break;

		case PTAS_START_CUPS:
			if(bRetry){
				bRetry=false;
			}else
				onStart((IpmiPayloadResponse) response);
			
			break;

		// Reached by the disconnect reply that onRecvException asked for; exp still holds the
		// cause.
		case PTAS_DISCONNECTED:
			node.setConnected(false);
			stopWithException(exp);
			break;
		}
		return 0;
	}

	/**
	 * The count spans every restart; the third failure reports false with the error.
	 */
	public void stopWithException(Throwable e) {
		if(++retryTimes >= PtasConstants.MaxRetryTimes){
			externalEventHandler.handleEvent(false, e);
		}else {
			exp = null;
			reStart();
		}
	}

	private void onRecvException(Throwable t) {
		exp = t;
		connectPhase = ConnectPhase.PTAS_DISCONNECTED;
		ptasCommand.getIpmiInstance().disconnect(this);
	}

	private boolean onRecvOptCapabilities(IpmiPayloadResponse rspMsg) {
		try {
			rspMsg.verifySuccessfulCompletion();
		} catch (PluginOperationFailedException pe) {
			onRecvException(pe);
			return false;
		}

		byte[] data = rspMsg.getAddData();
		// Only a non-empty payload is required; its capability bytes are not read here.
		if (data.length == 0) {
			onRecvException(new PluginOperationFailedException("Invalid response message length"));
			return false;
		}
		return true;
	}

	private boolean onInit(IpmiPayloadResponse rspMsg) {
		try {
			rspMsg.verifySuccessfulCompletion();
		} catch (PluginOperationFailedException pe) {
			onRecvException(pe);
			return false;
		}
		return true;
	}

	private void onStart(IpmiPayloadResponse rspMsg) {
		try {
			rspMsg.verifySuccessfulCompletion();
		} catch (PluginOperationFailedException pe) {
			onRecvException(pe);
			return;
		}

		byte[] data = rspMsg.getAddData();
		if (data.length == 0) {
			onRecvException(new PluginOperationFailedException("Invalid response message length"));
			return;
		}

		// The first payload byte is the session id that later session-scoped requests send.
		node.sid = data[0];

		// Masking keeps a negative byte as two hex digits, so -1 prints "ff".
		PluginLogger.info("start CUPS with sid = " + Integer.toHexString(node.sid&0xFF));

		node.setConnected(true);
		externalEventHandler.handleEvent(true, null);
	}
}
