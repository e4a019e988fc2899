// Stand-in for the Jermit serial file transfer library (not served): only the session State enum,
// which the radio library reports to IFileSystemListener.stateChanged.
package jermit.protocol;

public class SerialFileTransferSession {

	/**
	 * States of a serial file transfer session.
	 */
	public enum State {
		INIT,
		FILE_INFO,
		TRANSFER,
		FILE_DONE,
		ABORT,
		END
	}
}
