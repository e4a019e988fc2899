/*
 * Turns clicks on six buttons declared in the page's FXML into Eclipse commands. The command and
 * handler services are taken from the add-on's Eclipse context during initialize, so any click
 * handled afterwards can build a ParameterizedCommand from a fixed command id and execute it at
 * once. The remaining methods give the page its picture, localized title and description, and its
 * content.
 */
package com.pelviza.xstudio.app.view.wizards.help;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.utils.ImagesBundle;
import com.pelviza.xstudio.app.view.wizards.AbstractWizardPage;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;

/**
 * Controller class for the Help Wizard: Xff00xStudio > Help
 * 
 * @see AbstractWizardPage
 */
public class HelpWizardController extends AbstractWizardPage {

	/**
	 * Command ids handed to the command service, one for each button; each must match a command
	 * registered in the Eclipse application, or no handler will run it.
	 */
	private static final String COMMAND_HELP_CONTENTS = "com.pelviza.xstudio.app.commands.helpContents";

	public static final String COMMAND_CHANGE_LOG = "com.pelviza.xstudio.app.commands.changeLog";

	private static final String COMMAND_WELCOME = "com.pelviza.xstudio.app.commands.welcome";

	private static final String COMMAND_APP_UPDATE = "com.pelviza.xstudio.app.commands.update";

	private static final String COMMAND_FEEDBACK = "com.pelviza.xstudio.app.commands.feedback";

	private static final String COMMAND_SUPPORT = "com.pelviza.xstudio.app.commands.support";

	//Widgets
	@FXML
	private Button helpButton;
	@FXML
	private Button changeLogButton;
	@FXML
	private Button welcomeButton;
	@FXML
	private Button appUpdateButton;
	@FXML
	private Button feedbackButton;
	@FXML
	private Button supportButton;

	//Attributes
	private ECommandService commandService;
	private EHandlerService handlerService;

	/**
	 * The inherited setup runs first, then both services are cached; handleActionClicked relies on
	 * them being set before the first click.
	 */
	@Override
	@FXML
	public void initialize() {
		super.initialize();
		this.commandService = (ECommandService)XStudioAddon.getEclipseContext().get(ECommandService.class);
		this.handlerService = (EHandlerService)XStudioAddon.getEclipseContext().get(EHandlerService.class);
	}

	/**
	 * The FXML routes the click of every button here. The button is found by comparing references
	 * with the injected fields, so each button must carry the matching fx:id. A source that
	 * matches none of them leaves the method without running anything.
	 */
	@FXML
	protected void handleActionClicked(ActionEvent event) {
		// The cast requires that this handler is attached only to Button controls; any other event
		// source would throw a ClassCastException.
		Button source = (Button)event.getSource();

		ParameterizedCommand command = null;
		if (source == helpButton) {
			// A null parameter map creates the command without parameters.
			command = this.commandService.createCommand(COMMAND_HELP_CONTENTS, null);
			this.handlerService.executeHandler(command);
		} else if (source == changeLogButton) {
			command = this.commandService.createCommand(COMMAND_CHANGE_LOG, null);
			this.handlerService.executeHandler(command);
		} else if (source == welcomeButton) {
			command = this.commandService.createCommand(COMMAND_WELCOME, null);
			this.handlerService.executeHandler(command);
		} else if (source == appUpdateButton) {
			command = this.commandService.createCommand(COMMAND_APP_UPDATE, null);
			this.handlerService.executeHandler(command);
		} else if (source == feedbackButton) {
			command = this.commandService.createCommand(COMMAND_FEEDBACK, null);
			this.handlerService.executeHandler(command);
		} else if (source == supportButton) {
			command = this.commandService.createCommand(COMMAND_SUPPORT, null);
			this.handlerService.executeHandler(command);
		}
	}

	@Override
	public Image getImage() {
		return ImagesBundle.getImage("resources/graphics/etool128/help_dark.png");
	}

	@Override
	public String getTitle() {
		return XStudioAddon.getBundle().getString("wizard.help.title");
	}

	@Override
	public String getDescription() {
		return XStudioAddon.getBundle().getString("wizard.help.description");
	}

	@Override
	public String getInstructions() {
		// This page has no instruction text, so null is returned in place of a string.
		return null;
	}

	@Override
	public Node getContent() {
		// The root node comes from AbstractWizardPage and is returned unchanged as the page's
		// content.
		return root;
	}
}
