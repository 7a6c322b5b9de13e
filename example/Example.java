// Example host: plays the part of the upload client that loads the filter.
// Usage: Example host.properties [-rotate ANGLE SCALE] image...
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import zalderex.transfer.client.core.D;
import zalderex.transfer.client.core.F;
import zalderex.transfer.client.core.L;
import zalderex.transfer.client.core.N;
import zalderex.transfer.client.util.Conf;
import zalderex.upload.client.filter.ImageFilter;

public class Example {

	public static void main(String[] args) throws Exception {

		// Host configuration; file names in it resolve against its folder
		File confFile = new File(args[0]).getAbsoluteFile();
		Properties hostProps = new Properties();
		FileInputStream in = new FileInputStream(confFile);
		hostProps.load(in);
		in.close();
		Conf conf = new Conf(hostProps, confFile.getParentFile().toURI().toURL());

		N registry = new N();
		// The listener only prints: each of the four filter events goes to standard output with
		// its file and its params or message.
		registry.a().add(new F() {
			public void filterStarting(File f, String params, D filter) { System.out.println("starting " + f + " " + params); }
			public void filterStarted(File f, String params, D filter) { System.out.println("started " + f + " " + params); }
			public void filterCompleted(File f, String s) { System.out.println("completed " + f + " " + s); }
			public void filterFailed(L failure) { System.out.println("failed " + failure.getMessage()); }
		});
		ImageFilter filter = new ImageFilter(conf);
		// An empty filter name means the host keys take no prefix, so the host file names the
		// filter's properties file under plain filterproperties.
		filter.A(registry, "");

		int first = 1;
		Double angle = null;
		Double scale = null;
		// -rotate is only read as the second argument with two numbers after it; for example,
		// "host.properties -rotate 90 0.5 a.jpg" sets angle 90 and scale 0.5, and the images start
		// at index 4.
		if((args.length > 3) && args[1].equals("-rotate")) {
			angle = Double.valueOf(args[2]);
			scale = Double.valueOf(args[3]);
			first = 4;
		}
		for(int i=first; i<args.length; i++) {
			File file = new File(args[i]);
			Object result = (angle != null) ? filter.executeRotation(file, angle, scale) : filter.A(file);
			System.out.println(file + " -> " + result);
			// Cleans after each image, which by default deletes the output just printed; set
			// clean=false to keep it.
			filter.A();
		}
	}
}
