// Stand-in for the upload client that loads this filter: its filter listener.
package zalderex.transfer.client.core;

import java.io.File;

public interface F {

	public void filterStarting(File f, String params, D filter);

	public void filterStarted(File f, String params, D filter);

	public void filterCompleted(File f, String s);

	public void filterFailed(L failure);
}
