/*
 * Builds the whole running program inside start, in a fixed order. First it sets up the root
 * context and its services. Then it defines each command and binds its handler. After that it runs
 * the life cycle, the splash, the add-ons and the main part, and finally shows the stage. Commands
 * are stored under ids made from a shared prefix plus a short name. Both the menu items and
 * outside callers run them through execute, which goes through the command and handler services
 * read from the root context. For this reason execute only works once start has run.
 */
package com.pelviza.xstudio.app;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.commands.Category;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.IParameterValues;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.commands.CommandServiceAddon;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.impl.ApplicationFactoryImpl;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.basic.impl.BasicFactoryImpl;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.fx.ui.services.restart.RestartService;
import org.eclipse.fx.ui.services.startup.StartupProgressTrackerService.DefaultProgressState;

import com.pelviza.efx.preferences.handlers.PreferencesHandler;
import com.pelviza.efx.update.handlers.UpdateHandler;
import com.pelviza.xstudio.app.addon.SetupWindowAddon;
import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.handler.AboutHandler;
import com.pelviza.xstudio.app.handler.ChangeLogHandler;
import com.pelviza.xstudio.app.handler.ExitHandler;
import com.pelviza.xstudio.app.handler.HelpContentsHandler;
import com.pelviza.xstudio.app.handler.ListModemFirmwareHandler;
import com.pelviza.xstudio.app.handler.OpenTabHandler;
import com.pelviza.xstudio.app.handler.OpenTraceLoggerHandler;
import com.pelviza.xstudio.app.handler.OpenUrlHandler;
import com.pelviza.xstudio.app.handler.OpenWizardHandler;
import com.pelviza.xstudio.app.handler.ProvideFeedbackHandler;
import com.pelviza.xstudio.app.handler.RemoteManagerHandler;
import com.pelviza.xstudio.app.handler.ShowFileExplorerHandler;
import com.pelviza.xstudio.app.handler.SupportHandler;
import com.pelviza.xstudio.app.handler.UpdateMetaProfilesHandler;
import com.pelviza.xstudio.app.handler.UpdateXBeeProductsHandler;
import com.pelviza.xstudio.app.handler.WelcomeHandler;
import com.pelviza.xstudio.app.models.AppCapability;
import com.pelviza.xstudio.app.models.TabType;
import com.pelviza.xstudio.app.parts.MainPart;
import com.pelviza.xstudio.app.preferences.XStudioPreferencesInitializer;
import com.pelviza.xstudio.app.view.NavigationBarController;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import standin.ApplicationContextStandIn;
import standin.EventBrokerStandIn;
import standin.ModelServiceStandIn;
import standin.RestartServiceStandIn;
import standin.WindowStandIn;
import standin.WorkbenchStandIn;

/**
 * The start of the program. It does the part of the e4 workbench host with the e4 core: the default
 * preferences, the root context and its services, the application model with the main window, the commands and their
 * handlers, the life cycle, the add-ons and the main part, and the menu for the handlers that no
 * control reaches.
 */
public class XStudioApplication extends Application {

	/**
	 * Prefix of every command id, and of the category id. For example, the name "exit" becomes
	 * "com.pelviza.xstudio.app.commands.exit". defineCommand and execute must build ids the same
	 * way, or the lookup finds no command.
	 */
	private static final String COMMANDS = "com.pelviza.xstudio.app.commands.";
	private static final String PARAMETERS = "com.pelviza.xstudio.app.commandParameters.";
	/**
	 * Used only by the preferences command. It lives under a different namespace, so it is not
	 * built from PARAMETERS.
	 */
	private static final String PARAMETER_PAGE = "com.pelviza.efx.preferences.commandParameters.selectedPageName";

	/**
	 * All three are set by start and stay null until then. getContext returns null before start,
	 * and execute needs the two services.
	 */
	private IEclipseContext context;
	private ECommandService commandService;
	private EHandlerService handlerService;

	@Override
	public void start(Stage stage) {
		// The same raw arguments go to the application context object and to Platform, so both see
		// identical values.
		String[] args = getParameters().getRaw().toArray(new String[0]);
		ApplicationContextStandIn applicationContext = new ApplicationContextStandIn(args);
		Platform.setApplicationArgs(args);
		// Runs before any object below is created, so every service and add-on already finds the
		// default preferences.
		new XStudioPreferencesInitializer().initializeDefaultPreferences();

		// 1. The root context with the host's services, the application model and its window.
		context = EclipseContextFactory.create("root");
		IEventBroker eventBroker = new EventBrokerStandIn();
		context.set(IEventBroker.class, eventBroker);
		// Creating this add-on in the context is what puts ECommandService and EHandlerService
		// into it. The next two lines read those services, so this line must come first.
		ContextInjectionFactory.make(CommandServiceAddon.class, context);
		commandService = context.get(ECommandService.class);
		handlerService = context.get(EHandlerService.class);
		MApplication application = ApplicationFactoryImpl.eINSTANCE.createApplication();
		application.setElementId("com.pelviza.xstudio.app.application");
		application.setContext(context);
		MTrimmedWindow window = BasicFactoryImpl.eINSTANCE.createTrimmedWindow();
		window.setElementId("com.pelviza.xstudio.app.window.main");
		application.getChildren().add(window);
		// A child of the root context: lookups that miss here fall back to the root. MWindow is
		// set in both contexts, so code injected from either one finds the window.
		IEclipseContext windowContext = context.createChild("window");
		window.setContext(windowContext);
		windowContext.set(MWindow.class, window);
		context.set(MApplication.class, application);
		context.set(MWindow.class, window);
		context.set(IWorkbench.class, new WorkbenchStandIn(application, stage));
		context.set(IApplicationContext.class, applicationContext);
		context.set(EModelService.class, ModelServiceStandIn.create());
		context.set(RestartService.class, new RestartServiceStandIn());

		// 2. The commands the program executes, bound to their handlers.
		defineCommand("about", new AboutHandler());
		defineCommand("changeLog", new ChangeLogHandler());
		defineCommand("exit", new ExitHandler());
		defineCommand("feedback", new ProvideFeedbackHandler());
		defineCommand("helpContents", new HelpContentsHandler());
		// The parameter ids declared here must match the keys passed to execute. For example,
		// openTab declares tabType and appCapability, which are the keys createMenuBar uses.
		defineCommand("listModemFirmware", new ListModemFirmwareHandler(), PARAMETERS + "inBackground");
		defineCommand("openTab", new OpenTabHandler(), PARAMETERS + "tabType", PARAMETERS + "appCapability");
		defineCommand("openTraceLogger", new OpenTraceLoggerHandler());
		defineCommand("openUrl", new OpenUrlHandler(), PARAMETERS + "url");
		defineCommand("openWizard", new OpenWizardHandler(), PARAMETERS + "wizardUrl", PARAMETERS + "pageUrl",
				PARAMETERS + "appCapability");
		defineCommand("preferences", new PreferencesHandler(), PARAMETER_PAGE);
		defineCommand("remoteManager", new RemoteManagerHandler());
		defineCommand("showFileExplorer", new ShowFileExplorerHandler(), PARAMETERS + "filePath");
		defineCommand("support", new SupportHandler());
		// UpdateHandler looks up the update manager in the context it is given. If none is there
		// yet, it first loads one through the service loader.
		defineCommand("update", new UpdateHandler());
		defineCommand("updateMetaProfiles", new UpdateMetaProfilesHandler(), PARAMETERS + "inBackground");
		defineCommand("updateXBeeProducts", new UpdateXBeeProductsHandler(), PARAMETERS + "inBackground");
		defineCommand("welcome", new WelcomeHandler());

		// 3. Life cycle, splash, add-ons and the main part, as the workbench runs them.
		Object lifeCycle = ContextInjectionFactory.make(AppLifeCycle.class, context);
		// The life cycle's PostContextCreate method runs after the services and commands exist,
		// but before the splash, the add-ons and the main part are created.
		ContextInjectionFactory.invoke(lifeCycle, PostContextCreate.class, context);
		// Progress states are reported in startup order. WORKBENCH_GUI_SHOWN is sent only after
		// stage.show.
		SplashService splash = ContextInjectionFactory.make(SplashService.class, context);
		splash.applicationLaunched(applicationContext);
		splash.stateReached(DefaultProgressState.JAVAFX_INITIALIZED);
		splash.stateReached(DefaultProgressState.DI_SYSTEM_INITIALIZED);
		// Both add-ons are created in the root context, so anything they set there is visible from
		// the window context too.
		ContextInjectionFactory.make(XStudioAddon.class, context);
		ContextInjectionFactory.make(SetupWindowAddon.class, context);

		BorderPane partPane = new BorderPane();
		BorderPane root = new BorderPane(partPane);
		root.setTop(createMenuBar());
		stage.setScene(new Scene(root));
		stage.getScene().getStylesheets().add(XStudioAddon.DEFAULT_STYLESHEET);
		stage.setTitle(XStudioAddon.getBundle().getString("general.app_name"));
		// Stored in the window context before MainPart is made, so the part can be injected with
		// the pane it must fill.
		windowContext.set(BorderPane.class, partPane);
		// The widget is set before the main part, whose services run the startup commands on the window.
		window.setWidget(new WindowStandIn(stage));
		// MainPart is created in the window context, so it gets both the window values and,
		// through the parent, the root services.
		ContextInjectionFactory.make(MainPart.class, windowContext);

		// Sent after the main part exists. IEventBroker.send delivers synchronously, so listeners
		// on the window widget have already run when the close hook is set.
		eventBroker.send("org/eclipse/e4/ui/model/ui/UIElement/widget/SET", Map.of("ChangedElement", window));
		stage.setOnCloseRequest(event -> {
			// Consuming the event stops JavaFX from closing the stage on its own. Closing is left
			// to the window close handler.
			event.consume();
			// The handler is looked up at close time, not at startup, so a handler put into the
			// context after start is still found.
			windowContext.get(IWindowCloseHandler.class).close(window);
		});
		stage.show();
		splash.stateReached(DefaultProgressState.WORKBENCH_GUI_SHOWN);
		// Startup completion is announced last, once the stage is visible and the splash has been
		// told.
		eventBroker.send("org/eclipse/e4/ui/LifeCycle/appStartupComplete", application);
	}

	/**
	 * Returns the root context of the running program.
	 */
	public IEclipseContext getContext() {
		return context;
	}

	/**
	 * Executes the command {@code com.pelviza.xstudio.app.commands.<name>} with the given parameters.
	 */
	public Object execute(String name, Map<String, ?> parameters) {
		// The parameter map keys must be the full parameter ids, for example PARAMETERS + "url"
		// for openUrl.
		ParameterizedCommand command = commandService.createCommand(COMMANDS + name, parameters);
		return handlerService.executeHandler(command);
	}

	private void defineCommand(String name, Object handler, String... parameterIds) {
		// Each call defines the same category id again, so all commands end up in one category
		// named XStudio.
		Category category = commandService.defineCategory(COMMANDS + "category", "XStudio", null);
		IParameter[] parameters = new IParameter[parameterIds.length];
		for (int i = 0; i < parameterIds.length; i++)
			parameters[i] = new CommandParameter(parameterIds[i]);
		commandService.defineCommand(COMMANDS + name, name, null, category, parameters);
		// Handler fields are injected from the root context, not from the window context, before
		// the handler is activated.
		ContextInjectionFactory.inject(handler, context);
		// Binds the handler to the command id in the handler service. From then on, execute with
		// this name reaches the handler.
		handlerService.activateHandler(COMMANDS + name, handler);
	}

	/**
	 * The main menu of the application model: an item for each handler that no control of the
	 * program reaches.
	 */
	private MenuBar createMenuBar() {
		Menu file = new Menu(XStudioAddon.getBundle().getString("menu.file"));
		file.getItems().add(menuItem("menu.exit", "exit", Map.of()));
		Menu tools = new Menu(XStudioAddon.getBundle().getString("menu.tools"));
		// Ids are passed as strings, because a parameterized command carries its parameter values
		// as strings.
		tools.getItems().add(menuItem("app_capability.frames_generator", "openTab", Map.of(
				PARAMETERS + "tabType", String.valueOf(TabType.TOOL.getID()),
				PARAMETERS + "appCapability", String.valueOf(AppCapability.FRAMES_GENERATOR.getId()))));
		tools.getItems().add(menuItem("menu.trace_logger", "openTraceLogger", Map.of()));
		// Only wizardUrl is given, although openWizard declares three parameters. This relies on
		// every parameter being optional.
		tools.getItems().add(menuItem("menu.quick_setup", "openWizard", Map.of(
				PARAMETERS + "wizardUrl", NavigationBarController.FXML_WIZARD_QUICK_SETUP)));
		Menu help = new Menu(XStudioAddon.getBundle().getString("menu.help"));
		help.getItems().add(menuItem("menu.about", "about", Map.of()));
		return new MenuBar(file, tools, help);
	}

	private MenuItem menuItem(String textKey, String command, Map<String, String> parameters) {
		MenuItem item = new MenuItem(XStudioAddon.getBundle().getString(textKey));
		// Each click passes a new LinkedHashMap copied from the parameter map held by the lambda.
		item.setOnAction(event -> execute(command, new LinkedHashMap<>(parameters)));
		return item;
	}

	/**
	 * A command parameter known by its id.
	 */
	private static class CommandParameter implements IParameter {

		private final String id;

		CommandParameter(String id) {
			this.id = id;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			// There is no separate display name: the id serves as both.
			return id;
		}

		@Override
		public IParameterValues getValues() {
			// The values are given as an empty map, so no predefined values are listed for any
			// parameter.
			return Map::of;
		}

		@Override
		public boolean isOptional() {
			// Every parameter is optional, so a command can run with only some of its declared
			// parameters, or with none, as the menu items do.
			return true;
		}
	}
}
