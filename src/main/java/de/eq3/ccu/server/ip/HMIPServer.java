/*
 * Starts an HM/IP server process in stages. main loads the configuration and creates a local
 * server, then starts it on a background thread after applying legacy device settings and
 * launching a logger-configuration watcher. Meanwhile the main thread sets the HM server
 * configuration, and a third thread polls until the local server reports STARTED before it
 * constructs the server with that local server's Vertx instance. The constructor keeps that Vertx
 * and runs initialize, which deploys workers, registers the BidCoS and HM/IP group services with
 * the group administration service, sets up devices, measurement and HTTP routes, and then writes
 * a started marker file.
 */
package de.eq3.ccu.server.ip;

import de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtil;
import de.eq3.cbcs.server.local.base.AdapterConfigurationException;
import de.eq3.cbcs.server.local.base.LocalServerState;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.management.VertxDeploymentException;
import de.eq3.cbcs.vertx.management.VertxManager;
import de.eq3.ccu.groupdevice.hmip.service.HmIPGroupDeviceHandler;
import de.eq3.ccu.groupdevice.hmip.service.HmIPGroupService;
import de.eq3.ccu.groupdevice.service.BidCoSGroupService;
import de.eq3.ccu.server.BaseHMServer;
import de.eq3.ccu.server.ip.internal.HmIPServerRouteMatcher;
import de.eq3.lib.groupadministration.GroupPersistanceProviderFileSystem;
import de.eq3.lib.groupadministration.IGroupService;

import io.vertx.core.Vertx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Cloud ready HM/IP server.
 */
public class HMIPServer extends BaseHMServer
{
	/**
	 * Vertx instance of the local cloud ready RFD server, handed to the HM/IP group device
	 * handler; it is distinct from the instance provided by the server's own VertxManager.
	 */
	private final Vertx crRFDVertx;

	/**
	 * Construct the HM/IP Server
	 */
	public HMIPServer(Vertx crRFDVertx)
	{
		// Must be assigned before initialize runs, because initialize passes crRFDVertx to the
		// group device handler.
		this.crRFDVertx = crRFDVertx;
		this.initialize();
	}

	/**
	 * Starts up the HM/IP Server including the cloud ready RFD.
	 * 
	 * @param args
	 *            first argument: cloudready RFD configuration file, second
	 *            (optional) argument: HM/IP server configuration file.
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException
	{
		// interpret command line
		if ((args.length == 0) || (args.length > 2))
		{
			// Zero arguments or more than two print the usage text and exit with status 1.
			System.out.println("Wrong arguments: ");
			System.out.println("\t HM/IP Configuration File [HMServer Configuration File]");
			System.exit(1);
		}

		// The first argument is loaded into ServiceProperties before the local server is built, so
		// the property lookups below read its values.
		ServiceProperties.init(args[0]);

		String crrfdConfigFile = args[0];
		HmIPLocalServer localServer = null;

		try
		{
			localServer = new HmIPLocalServer(new String[] {
				crrfdConfigFile
			});
		}
		catch (AdapterConfigurationException e1)
		{
			System.out.println("LocalServer cannot be created ");
			System.exit(1);
		}

		if (localServer != null)
		{
			// A final copy is needed so the anonymous Runnables below can capture the server.
			final HmIPLocalServer hmipLocalServer = localServer;

			// Set websocket port to 9293
			int websocketPort = ServiceProperties.getInt("AccessPoint.WebSocket.Port", 9292);
			// Only the default 9292 is replaced: a missing key or 9292 becomes 9293, while a
			// configured 9300 stays 9300.
			if (websocketPort == 9292)
			{
				ServiceProperties.addOrReplaceConfig("AccessPoint.WebSocket.Port", "9293");
			}

			log.debug("Cloud Ready RFD config file: " + crrfdConfigFile);

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Legacy info fields

						DeviceUtil.setAddressPrefix(ServiceProperties.get("Legacy.AddressPrefix", ""));

						if (ServiceProperties.has("Legacy.Parameter.Definition.File", 0))
						{
							File legacyParametersFile = new File(ServiceProperties.get("Legacy.Parameter.Definition.File"));

							// A missing file only logs a warning and leaves the legacy parameters
							// unset.
							if (legacyParametersFile.exists())
							{
								Properties legacyParameters = new Properties();

								// The stream is closed even if load fails; an IOException then
								// reaches the outer catch and the process exits with status 1.
								try (FileInputStream fileStream = new FileInputStream(legacyParametersFile))
								{
									legacyParameters.load(fileStream);
								}

								DeviceUtil.setLegacyParameters(legacyParameters);
							}
							else
							{
								log.warn("SYSTEM: Legacy parameter definition file does not exist {}", ServiceProperties.get("Legacy.Parameter.Definition.File"));
							}
						}

						DeviceUtil.setReplaceEnumValueWithOrdinal(ServiceProperties.getBool("Legacy.Parameter.ReplaceEnumValueWithOrdinal", false));

						// watch the logger config file for changes
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									// An IOException from watching the logger file only prints a
									// stack trace and does not stop the startup thread.
									EQ3LoggerFactory.checkConfigurationFileForChanges(ServiceProperties.get("Log.Log4j.Configfile"));
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}).start();

						// The local server starts only after the legacy settings above have been
						// applied.
						hmipLocalServer.start();
					}
					catch (IOException e)
					{
						log.error("Could not start crRFD", e);
						System.exit(1);
					}
					catch (ClassNotFoundException e)
					{
						log.error("Could not start crRFD", e);
						System.exit(1);
					}
				}
			}).start();

			// With a second argument, that file becomes the HM server configuration; otherwise
			// null is passed. This runs concurrently with the local server start thread.
			if (args.length == 2)
			{
				String hmServerConfigFile = args[1];
				setConfig(hmServerConfigFile);
				log.debug("HM Server config file: " + hmServerConfigFile);
			}
			else
			{
				setConfig(null);
			}

			new Thread(new Runnable()
			{
				@SuppressWarnings("deprecation")
				@Override
				public void run()
				{
					// Polls every five seconds; an interrupt is only logged and polling continues,
					// so the server is never built if the state never reaches STARTED.
					while (hmipLocalServer.getState() != LocalServerState.STARTED)
					{
						try
						{
							Thread.sleep(5000);
						}
						catch (InterruptedException e)
						{
							log.error("InterruptExcepiton");
						}
					}

					// The instance is not kept; all setup happens in the constructor's call to
					// initialize.
					new HMIPServer(hmipLocalServer.getVertxManager().getVertxInstance());
				}
			}).start();
		}
	}

	@Override
	protected void initialize()
	{
		VertxManager vertxManager = this.initializeVertxManager();

		// Workers are staged before performDeployments so that they are deployed in that call.
		this.stageBaseWorker(vertxManager);
		try
		{
			vertxManager.performDeployments();

			log.info("Starting HMServer at " + serverConfiguration.getHmServerUrl());

			initializeBasicVirtualDevicesBidCoS();

			// create group device handler
			HmIPGroupDeviceHandler hmIPGroupDeviceHandler = new HmIPGroupDeviceHandler(virtualDeviceHandlerRega, virtualDeviceHolder, crRFDVertx, vertxManager.getVertxInstance(), groupAdministrationService); 

			// Init group administration
			log.info("Init groupAdministrationService");
			
			// Services are keyed by their own ids; an id repeated in the HashMap would overwrite
			// the earlier entry.
			Map<String, IGroupService> groupServices = new HashMap<String, IGroupService>();

			BidCoSGroupService bidCoSGroupService = new BidCoSGroupService(groupDefinitionProvider,  groupMemberProvider, groupDeviceHandler);
			groupServices.put(bidCoSGroupService.getServiceId(), bidCoSGroupService);

			// The HM/IP service takes its type, member and propagation providers from the handler
			// created above.
			HmIPGroupService hmIPGroupService = new HmIPGroupService(hmIPGroupDeviceHandler.getGroupTypeProvider(), hmIPGroupDeviceHandler.getGroupMemberProvider(), hmIPGroupDeviceHandler.getGroupPropagationService());
			groupServices.put(hmIPGroupService.getServiceId(), hmIPGroupService);

			groupAdministrationService.init(new GroupPersistanceProviderFileSystem(serverConfiguration.getGroupStorageFilePath()), groupServices);

			initializeOtherVirtualDevices();

			initializeMeasurement();

			initializeHttpServer(new HmIPServerRouteMatcher(vertx));

			virtualDeviceHandlerRega.initFromHandlerFile();

			dispatcher.registerClients("http://" + serverConfiguration.getHmServerUrl() + "/bidcos");

			// wait for all bidcos interfaces used by the VirtuellDevices to be set
			waitForBidCosInterfaces();

			// report that we started - in case somebody is waiting
			File file = new File(serverConfiguration.getStartedFilePath());
			// createNewFile returns false without error if the file already exists; deleteOnExit
			// removes it on a normal JVM exit.
			file.createNewFile();
			file.deleteOnExit();

			log.info("Starting HMServer done");
		}
		catch (IllegalArgumentException e)
		{
			// These exceptions only print a stack trace, so initialize returns without creating
			// the started file while the constructor still completes.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (VertxDeploymentException e)
		{
			e.printStackTrace();
		}
	}
}
