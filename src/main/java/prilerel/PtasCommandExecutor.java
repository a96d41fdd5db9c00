/*
 * Builds each PTAS request with PtasPayloadRequest, using the same responder, requester and
 * channel values every time, and sends it over the Nm20Commands IPMI interface. Each reply is
 * delivered to the NodeCommEventHandler passed in rather than returned, so callers advance their
 * own state machines from handleEvent. Commands tied to a running CUPS session also take the
 * session id that the start reply supplied. The global-statistics flag is kept here for domain 3
 * and passed to Nm20Commands for any other domain.
 */
package prilerel;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.concurrent.atomic.AtomicBoolean;

import ni.ipmilib.AsyncIpmiInterface;
import ni.ipmilib.utils.IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

/**
 * Sends PTAS IPMI commands to the node. Responses are delivered to the
 * given callback.
 */
public class PtasCommandExecutor {
	/**
	 * One IPMI interface is shared by all requests; handlers also reach it directly for connect,
	 * disconnect and NM capability calls.
	 */
	protected Nm20Commands cmdExecutor = new Nm20Commands();
	
	/**
	 * 0x20 is the conventional IPMI BMC responder address; both values go into every request built
	 * below.
	 */
	private byte rsAddr = (byte) 0x20;
	private byte rqAddr = (byte) 0x81;
	
	/**
	 * Domain 3 selects the local flag below; every other domain id is delegated to cmdExecutor.
	 */
	public static final byte domainId_3 = (byte)3;

	private byte targetChannelNum = (byte) 0x00;
	
	/**
	 * Being atomic, a value set on one thread is seen by a get on another.
	 */
	public AtomicBoolean isGlobalPtasStatistics=new AtomicBoolean(false);
	
	/**
	 * Only stored and returned here; none of the request methods read it.
	 */
	private String ip;
	
	public AsyncIpmiInterface getIpmiInstance(){
		return cmdExecutor.getIpmiInstance();
	}
	
	public void setGlobalStatistics(byte domainId,boolean value){
		if (domainId == domainId_3) {
			isGlobalPtasStatistics.set(value);
		} else {
			cmdExecutor.setGlobalStatistics(domainId, value);
		}
	}
	
	public boolean getGlobalStatistics(byte domainId){
		if (domainId == domainId_3) {
			return isGlobalPtasStatistics.get();
		} 
		return cmdExecutor.getGlobalStatistics(domainId);
	}
	
	public String getIPAddress() {
		return this.ip;
	}

	/**
	 * Set target IP address for this node.
	 * 
	 * @param ip
	 *            IP address of node.
	 */
	public void setIPAddress(String ip) {
		this.ip = ip;
	}

	public void getPtasCapabilities(NodeCommEventHandler nceh) {
		IpmiPayloadRequest reqMsg = PtasPayloadRequest.commandGetCapabilities(rsAddr,
				rqAddr, targetChannelNum);
		// The call returns once the request is handed off; success or failure reaches
		// nceh.handleEvent later.
		cmdExecutor.getIpmiInstance().sendRequestGetResponse(reqMsg, nceh);
	}

	public void initPtas(NodeCommEventHandler nceh) {
		IpmiPayloadRequest reqMsg = PtasPayloadRequest.commandInitCUPS(rsAddr, rqAddr,
				targetChannelNum);
		cmdExecutor.getIpmiInstance().sendRequestGetResponse(reqMsg, nceh);
	}

	public void startPtas(NodeCommEventHandler nceh) {
		IpmiPayloadRequest reqMsg = PtasPayloadRequest.commandStartCUPS(rsAddr, rqAddr,
				targetChannelNum);
		cmdExecutor.getIpmiInstance().sendRequestGetResponse(reqMsg, nceh);
	}

	public void getPtasState(NodeCommEventHandler nceh) {
		IpmiPayloadRequest reqMsg = PtasPayloadRequest.commandGetCUPSState(rsAddr,
				rqAddr, targetChannelNum);
		cmdExecutor.getIpmiInstance().sendRequestGetResponse(reqMsg, nceh);
	}
	
	/**
	 * The static, dynamic, CUPS and load-factor reads all need the sid from the CUPS start reply.
	 */
	public void getStaticCUPSData(NodeCommEventHandler nceh, byte sid) {
		IpmiPayloadRequest reqMsg = PtasPayloadRequest.commandGetStaticCUPS(rsAddr, rqAddr, targetChannelNum, sid);
		cmdExecutor.getIpmiInstance().sendRequestGetResponse(reqMsg, nceh);
	}

	public void getDynamicCUPSData(NodeCommEventHandler nceh, byte sid) {
		IpmiPayloadRequest reqMsg = PtasPayloadRequest.commandGetDynamicCUPS(rsAddr, rqAddr, targetChannelNum, sid);
		cmdExecutor.getIpmiInstance().sendRequestGetResponse(reqMsg, nceh);
	}
	
	public void getCUPSData(NodeCommEventHandler nceh, byte sid) {
		IpmiPayloadRequest reqMsg = PtasPayloadRequest.commandGetCUPS(rsAddr, rqAddr, targetChannelNum, sid);
		cmdExecutor.getIpmiInstance().sendRequestGetResponse(reqMsg, nceh);
	}
	
	public void getLoadfactors(NodeCommEventHandler nceh, byte sid)
	{
		IpmiPayloadRequest reqMsg = PtasPayloadRequest.commandGetLoadfactors(rsAddr, rqAddr, targetChannelNum, sid);
		cmdExecutor.getIpmiInstance().sendRequestGetResponse(reqMsg, nceh);
	}
	
	public void setLoadfactors(NodeCommEventHandler nceh, byte sid, byte CPUFactor, byte MemFactor, byte StorageFactor, byte NetFactor)
	{
		IpmiPayloadRequest reqMsg = PtasPayloadRequest.commandSetLoadfactors(rsAddr, rqAddr, targetChannelNum, sid, CPUFactor, MemFactor, StorageFactor, NetFactor);
		cmdExecutor.getIpmiInstance().sendRequestGetResponse(reqMsg, nceh);
	}

	/**
	 * Stopping names the session by sid, while deinitPtas acts without one.
	 */
	public void stopPtas(NodeCommEventHandler nceh, byte sid) {
		IpmiPayloadRequest reqMsg = PtasPayloadRequest.commandStopCUPS(rsAddr, rqAddr,
				targetChannelNum, sid);
		cmdExecutor.getIpmiInstance().sendRequestGetResponse(reqMsg, nceh);
	}

	public void deinitPtas(NodeCommEventHandler nceh) {
		IpmiPayloadRequest reqMsg = PtasPayloadRequest.commandDeinitCUPS(rsAddr,
				rqAddr, targetChannelNum);
		cmdExecutor.getIpmiInstance().sendRequestGetResponse(reqMsg, nceh);
	}
}
