// Stand-in for the upload client that loads this filter: its registration reader, a licence
// check. It always refuses: no key, file, setting or date passes it.
package zalderex.transfer.client.util;

import java.net.URL;

public class A {

	public void B(String host) {
	}

	public void A(URL base) {
	}

	public void A(String regfile) {
	}

	// The error
	public String E() {
		return "Registration refused";
	}

	// The overlay text drawn on each scaled image
	public String A() {
		return "Unregistered";
	}
}
