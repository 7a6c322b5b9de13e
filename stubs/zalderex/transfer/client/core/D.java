// Stand-in for the upload client that loads this filter: its filter interface.
package zalderex.transfer.client.core;

public interface D {

	// Initialises the filter with the registry and the filter's name
	public void A(N fReg, String filterName) throws L;

	// Filters one file; returns the output File, or null when nothing was written
	public Object A(Object object) throws L;

	// Cleans what the last call wrote
	public void A();
}
