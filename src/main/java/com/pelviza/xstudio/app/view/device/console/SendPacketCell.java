/*
 * Table cell that shows one send button on each non-empty row of console data packets. Pressing
 * the button hands the row's current packet to the owning controller's sendPacket.
 */
package com.pelviza.xstudio.app.view.device.console;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.console.ConsoleDataPacket;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

class SendPacketCell extends TableCell<ConsoleDataPacket, ConsoleDataPacket> {

	private final Button sendButton = new Button();

	final ConsoleControlController owner;
	
	SendPacketCell(ConsoleControlController owner) {
		super();
		this.owner = owner;
		
		sendButton.getStyleClass().add("row-send-button");
		// The button is disabled while the owner's connect toggle is unselected or while a send is
		// in progress.
		sendButton.disableProperty().bind(this.owner.connectButton.selectedProperty().not().or(this.owner.sendingProperty));
		Tooltip.install(sendButton, new Tooltip(XStudioAddon.getBundle().getString("console.send.send")));

		sendButton.setOnAction(event -> this.owner.sendPacket(getItem()));
	}

	@Override protected void updateItem(ConsoleDataPacket item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are reused, so each update either reattaches the same button or clears it on empty
		// rows.
		setGraphic(empty ? null : sendButton);
	}
}
