/*
 * Stand-in for the maker's update and download servers: a plain HTTP server on the loopback interface that
 * serves the folder "updateserver" of the classpath (stubs/src/main/resources/updateserver) with directory
 * listings. It is not the real service; each folder holds the plainest working form of what one job fetches:
 *   xbee_products/   the product list and its images                      (-Dcom.pelviza.xstudio.xbeeProductsUrl)
 *   metaprofiles/    the quick setup scenario table and zipped scenarios  (-Dcom.pelviza.xstudio.metaprofilesUrl)
 *   modem/           cellular modem firmware files, read by listing        (-Dxctung.modem.server)
 *   firmware/        the firmware package list, the forced-updates table and the definitions and images they
 *                    name  (-Dcom.pelviza.efx.installfirmware.url, -Dcom.pelviza.efx.installfirmware.forceUpdatesUrl)
 *   update/          the newest application version, its licence, its file list and files
 *                    (-Dcom.pelviza.efx.update.url)
 *
 * Start: java -cp <classpath> standin.UpdateServerStandIn [port]   (no port: a free one)
 */
package standin;

import java.net.InetAddress;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.Resource;

public class UpdateServerStandIn {

	private final int requestedPort;
	private Server server;

	/**
	 * @param port The port to listen on, 0 for a free one.
	 */
	public UpdateServerStandIn(int port) {
		this.requestedPort = port;
	}

	/**
	 * Starts serving the folder.
	 * 
	 * @return The port it listens on.
	 */
	public int start() throws Exception {
		URL folder = UpdateServerStandIn.class.getResource("/updateserver/");
		if (folder == null)
			throw new IllegalStateException("Folder updateserver not found on the classpath.");
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
		connector.setPort(requestedPort);
		server.addConnector(connector);
		ResourceHandler files = new ResourceHandler();
		files.setBaseResource(Resource.newResource(folder));
		files.setDirectoriesListed(true);
		server.setHandler(files);
		server.start();
		return getPort();
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * @return The URL of the served folder, "http://127.0.0.1:port".
	 */
	public String getUrl() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort();
	}

	public void stop() throws Exception {
		if (server != null)
			server.stop();
	}

	public static void main(String[] args) throws Exception {
		UpdateServerStandIn standIn = new UpdateServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		standIn.start();
		System.out.println("Update server stand-in listening on " + standIn.getUrl());
		standIn.server.join();
	}
}
