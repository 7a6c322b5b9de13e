// Stand-in for the upload client that loads this filter: its filter exception.
package zalderex.transfer.client.core;

public class L extends Exception {

	public L(String message, String info) {
		super(message + " (" + info + ")");
	}

	public L(Throwable cause) {
		super(cause);
	}
}
