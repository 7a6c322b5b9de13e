// Stand-in for the upload client that loads this filter: its filter registry.
package zalderex.transfer.client.core;

import java.util.ArrayList;
import java.util.List;

public class N {

	protected List listeners = new ArrayList();

	// The filter listeners
	public List a() {
		return listeners;
	}
}
