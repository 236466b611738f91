package ws.smal;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JLabel;

/**
 * Test support: one ImageJ 1.54f per test JVM (a display is needed, e.g. Xvfb), whose Plugins menu
 * holds the commands of plugins.config, as the plugin jar installs them. Modal dialogs that open
 * while a command runs are closed at once, as by their close box, and their text is kept; a file
 * chooser takes the next file given to {@link #choose(File)}. Exceptions a command throws fail the
 * test.
 */
public final class ImageJFixture {
	private static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());
	private static final List<File> choices = Collections.synchronizedList(new ArrayList<File>());
	private static Throwable thrown;

	private ImageJFixture() { }

	/** Starts ImageJ with a plugins folder that holds a jar with plugins.config only. */
	public static synchronized void start() throws Exception {
		if (IJ.getInstance() != null) return;
		File dir = Files.createTempDirectory("imagej").toFile();
		File plugins = new File(dir, "plugins");
		plugins.mkdir();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "SOS_config.jar")));
		jar.putNextEntry(new JarEntry("plugins.config"));
		InputStream in = ImageJFixture.class.getResourceAsStream("/plugins.config");
		for (int b = in.read(); b >= 0; b = in.read()) jar.write(b);
		in.close();
		jar.close();
		System.setProperty("plugins.dir", dir.getPath());
		new ImageJ(ImageJ.NO_SHOW);
		IJ.setExceptionHandler(new IJ.ExceptionHandler() {
			public void handle(Throwable e) { thrown = e; }
		});
		Thread closer = new Thread(new Runnable() {
			public void run() { closeDialogs(); }
		}, "dialog closer");
		closer.setDaemon(true);
		closer.start();
	}

	/** Runs a menu command as a macro's run(command, options) does; an exception it throws is rethrown. */
	public static void run(String command, String options) {
		thrown = null;
		try {
			IJ.run(command, options);
		} catch (RuntimeException e) {
			if (!Macro.MACRO_CANCELED.equals(e.getMessage())) throw e;
		}
		if (thrown != null) throw new AssertionError(command + " threw " + thrown, thrown);
		// ImageJ shows an exception that a command throws in a window of this title
		java.awt.Window exception = (java.awt.Window) WindowManager.getWindow("Exception");
		if (exception != null) {
			String text = ((ij.text.TextWindow) exception).getTextPanel().getText();
			exception.dispose();
			WindowManager.removeWindow(exception);
			throw new AssertionError(command + " threw: " + text);
		}
	}

	/** Shows the image and waits until it is the current image. */
	public static ImagePlus show(ImagePlus imp) {
		imp.show();
		WindowManager.setCurrentWindow(imp.getWindow());
		for (int i = 0; i < 100 && WindowManager.getCurrentImage() != imp; i++) IJ.wait(20);
		return imp;
	}

	/** The next file chooser takes this file. */
	public static void choose(File file) { choices.add(file); }

	/** Texts of the dialogs closed since the last reset. */
	public static List<String> dialogs() { synchronized (dialogs) { return new ArrayList<String>(dialogs); } }

	public static String log() { String log = IJ.getLog(); return log == null ? "" : log; }

	/** Closes all images, clears the log and the dialog record. */
	public static void reset() {
		for (int id : WindowManager.getIDList() == null ? new int[0] : WindowManager.getIDList()) {
			ImagePlus imp = WindowManager.getImage(id);
			if (imp != null) { imp.changes = false; imp.close(); }
		}
		IJ.log("\\Clear");
		dialogs.clear();
		choices.clear();
	}

	/**
	 * A 16-bit movie of Gaussian spots, frames along t. Each spot is {x, y, first frame, last frame
	 * (0-based, inclusive), photons, sigma[, vx, vy]}, (x, y) its place in the first frame, moving by
	 * (vx, vy) pixels a frame; noise is the stdev of an added Gaussian noise.
	 */
	public static ImagePlus movie(int w, int h, int frames, double background, double noise, long seed, double[]... spots) {
		Random random = new Random(seed);
		ij.ImageStack stack = ij.ImageStack.create(w, h, frames, 16);
		for (int t = 0; t < frames; t++) {
			ImageProcessor ip = stack.getProcessor(t + 1);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					double v = background + noise * random.nextGaussian();
					for (double[] s : spots)
						if (t >= s[2] && t <= s[3]) {
							double sx = s[0] + (s.length > 6 ? s[6] * (t - s[2]) : 0), sy = s[1] + (s.length > 6 ? s[7] * (t - s[2]) : 0);
							v += s[4] / (2 * Math.PI * s[5] * s[5]) * Math.exp(-((x - sx) * (x - sx) + (y - sy) * (y - sy)) / (2 * s[5] * s[5]));
						}
					ip.putPixelValue(x, y, v);
				}
		}
		ImagePlus imp = new ImagePlus("movie", stack);
		imp.setDimensions(1, 1, frames);
		return imp;
	}

	private static void closeDialogs() {
		List<Window> seen = new ArrayList<Window>();
		while (true) {
			List<Window> showing = new ArrayList<Window>();
			for (final Window w : Window.getWindows()) {
				if (!(w instanceof Dialog) || !w.isShowing() || !((Dialog) w).isModal()) continue;
				// Dialog.show() makes a modal dialog visible before it waits in its event loop; closed in
				// between, show() would wait for good. So a dialog is closed once seen on the previous pass.
				if (!seen.contains(w)) { showing.add(w); continue; }
				final JFileChooser chooser = find(w, JFileChooser.class);
				synchronized (choices) {
					if (chooser != null && !choices.isEmpty()) {
						final File file = choices.remove(0);
						dialogs.add(((Dialog) w).getTitle() + ": " + file);
						EventQueue.invokeLater(new Runnable() {
							public void run() { chooser.setSelectedFile(file); chooser.approveSelection(); }
						});
						continue;
					}
				}
				StringBuilder text = new StringBuilder(((Dialog) w).getTitle());
				text(w, text);
				dialogs.add(text.toString());
				EventQueue.invokeLater(new Runnable() {
					public void run() { w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)); w.dispose(); }
				});
			}
			seen = showing;
			IJ.wait(100);
		}
	}

	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) return found;
			}
		return null;
	}

	private static void text(Component c, StringBuilder text) {
		if (c instanceof Label) text.append(": ").append(((Label) c).getText());
		else if (c instanceof JLabel) text.append(": ").append(((JLabel) c).getText());
		else if (c instanceof TextComponent) text.append(": ").append(((TextComponent) c).getText());
		else if (c instanceof ij.gui.MultiLineLabel) {
			try {
				Field lines = ij.gui.MultiLineLabel.class.getDeclaredField("lines");
				lines.setAccessible(true);
				for (String line : (String[]) lines.get(c)) text.append(": ").append(line);
			} catch (ReflectiveOperationException e) {
				text.append(": ?");
			}
		}
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) text(child, text);
	}
}
