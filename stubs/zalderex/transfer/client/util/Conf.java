// Stand-in for the upload client that loads this filter: its configuration.
package zalderex.transfer.client.util;

import java.net.URL;
import java.util.Properties;

public class Conf {

	protected Properties props = null;
	protected URL base = null;

	public Conf(Properties props, URL base) {
		this.props = props;
		this.base = base;
	}

	public String F(String key) {
		return props.getProperty(key);
	}

	// The base that file names in the configuration resolve against; null means the classpath
	public URL P() {
		return base;
	}

	// The host name, that of the base
	public String H() {
		return (base == null) ? null : base.getHost();
	}
}
