package prilerel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.BmcStandIn;

/**
 * Starts the BMC stand-in on a free port for each test, makes nodes as the host does and waits for
 * what reaches a node operation's handler.
 */
abstract class NodeTestSupport {
	record Answer(Object result, Throwable error) {
	}

	interface Operation {
		void run(NodeCommEventHandler handler) throws Exception;
	}

	BmcStandIn bmc;

	@BeforeEach
	void startBmc() throws IOException {
		startBmc(BmcStandIn.defaults());
	}

	@AfterEach
	void stopBmc() {
		bmc.close();
	}

	void startBmc(Properties settings) throws IOException {
		if (bmc != null) {
			bmc.close();
		}
		bmc = new BmcStandIn("127.0.0.1", 0, settings).start();
		PluginPtasImpl.RMCP_PORT = String.valueOf(bmc.getPort());
	}

	static Properties nodeProperties(String password) {
		Properties properties = new Properties();
		properties.setProperty("BMC_ADDRESS", "127.0.0.1");
		properties.setProperty("BMC_USER", "admin");
		properties.setProperty("BMC_PASSWORD", password);
		return properties;
	}

	static PluginPtasImpl node(Properties properties) throws Exception {
		return (PluginPtasImpl) PrileRelMgmt.getInstance().getNodeMgmtInstance(properties);
	}

	/** A node of the BMC stand-in, connected with the settings' credentials. */
	static PluginPtasImpl connectedNode() throws Exception {
		PluginPtasImpl node = node(nodeProperties("changeme"));
		assertEquals(new Answer(true, null), call(node::connect));
		return node;
	}

	static Answer call(Operation operation) throws Exception {
		CompletableFuture<Answer> answer = new CompletableFuture<>();
		operation.run((result, error) -> {
			answer.complete(new Answer(result, error));
			return 0;
		});
		return answer.get(30, TimeUnit.SECONDS);
	}

	/** The result of an operation that must succeed. */
	static Object result(Operation operation) throws Exception {
		Answer answer = call(operation);
		assertEquals(null, answer.error());
		return answer.result();
	}
}
