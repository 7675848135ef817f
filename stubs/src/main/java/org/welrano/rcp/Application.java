// Stand-in for the application that loads the plug-ins (the part OSGi and the workbench play in
// the real one): loads each plug-in, runs its preference initializers, creates its drivers, and
// opens the main window with the 3D view and Window > Preferences...
package org.welrano.rcp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.ui.hid.HIDTargetManager;
import org.welrano.ui.hid.IHIDDriver;

public final class Application {

	/** A plug-in's own class loader over its root; also finds resource names that start with /. */
	static final class PluginLoader extends URLClassLoader {
		final String id;
		final IContributor contributor;

		PluginLoader(String id, Path root) throws IOException {
			super(new URL[] { root.toUri().toURL() }, Application.class.getClassLoader());
			this.id = id;
			this.contributor = new RegistryContributor(id, id, null, null);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				// the plug-in's own classes come from its root, even where the host's class path has them
				Class<?> type = findLoadedClass(name);
				if (type == null && findResource(name.replace('.', '/') + ".class") != null)
					type = findClass(name);
				return type != null ? type : super.loadClass(name, resolve);
			}
		}

		@Override
		public URL getResource(String name) {
			return name.startsWith("/") ? findResource(name.substring(1)) : super.getResource(name);
		}
	}

	private static final Map<String, PluginLoader> plugins = new LinkedHashMap<>();
	private static final Object registryToken = new Object();
	private static IExtensionRegistry registry;

	private Application() {}

	public static void main(String[] roots) throws Exception {
		Shell shell = start(roots);
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	/** The class loader of the plug-in with that id, null if none is loaded. */
	public static ClassLoader getLoader(String pluginId) {
		return plugins.get(pluginId);
	}

	/** Loads the plug-ins at the given roots and opens the main window with the 3D view. */
	public static Shell start(String... roots) throws Exception {
		Display display = Display.getDefault();
		registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null) {
			@Override
			public Object createExecutableExtension(RegistryContributor contributor, String className,
					String overriddenContributorName) throws CoreException {
				try {
					return plugins.get(contributor.getActualName()).loadClass(className).getDeclaredConstructor()
							.newInstance();
				} catch (ReflectiveOperationException e) {
					throw new CoreException(new Status(IStatus.ERROR, contributor.getActualName(), className, e));
				}
			}
		}, registryToken, null);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		for (String root : roots)
			load(Path.of(root));

		// Every plug-in's preference initializers run here at start; Eclipse runs a plug-in's
		// initializer only when that plug-in's default preferences are first read.
		for (IConfigurationElement element : elements("org.eclipse.core.runtime.preferences", "initializer"))
			((AbstractPreferenceInitializer) element.createExecutableExtension("class")).initializeDefaultPreferences();
		HIDTargetManager manager = HIDTargetManager.getDefault();
		for (IConfigurationElement element : elements("org.welrano.ui.hidDriver", "driver"))
			manager.addDriver((IHIDDriver) element.createExecutableExtension("class"));

		Shell shell = new Shell(display);
		shell.setText("3D View");
		shell.setLayout(new FillLayout());
		Menu bar = new Menu(shell, SWT.BAR);
		MenuItem window = new MenuItem(bar, SWT.CASCADE);
		window.setText("&Window");
		window.setMenu(new Menu(shell, SWT.DROP_DOWN));
		MenuItem preferences = new MenuItem(window.getMenu(), SWT.PUSH);
		preferences.setText("&Preferences...");
		preferences.addListener(SWT.Selection, e -> createPreferenceDialog(shell).open());
		shell.setMenuBar(bar);

		manager.addView(new C3DOnscreen(shell, SWT.NONE));
		shell.setSize(800, 600);
		shell.open();
		return shell;
	}

	private static void load(Path root) throws Exception {
		Manifest manifest;
		try (InputStream in = Files.newInputStream(root.resolve("META-INF/MANIFEST.MF"))) {
			manifest = new Manifest(in);
		}
		String id = manifest.getMainAttributes().getValue("Bundle-SymbolicName").split(";")[0].trim();
		PluginLoader loader = new PluginLoader(id, root);
		plugins.put(id, loader);
		try (InputStream in = Files.newInputStream(root.resolve("plugin.xml"))) {
			registry.addContribution(in, loader.contributor, false, id, null, registryToken);
		}
		// Only the activator's constructor runs; an OSGi framework also calls its start method
		// with the bundle context.
		loader.loadClass(manifest.getMainAttributes().getValue("Bundle-Activator")).getDeclaredConstructor()
				.newInstance();
	}

	/** The elements of that name in the plug-ins' extensions to the point, in load order. */
	private static List<IConfigurationElement> elements(String pointId, String name) {
		List<IConfigurationElement> elements = new ArrayList<>();
		for (PluginLoader plugin : plugins.values())
			for (IExtension extension : registry.getExtensions(plugin.contributor))
				if (extension.getExtensionPointUniqueIdentifier().equals(pointId))
					for (IConfigurationElement element : extension.getConfigurationElements())
						if (element.getName().equals(name))
							elements.add(element);
		return elements;
	}

	/** A preference dialog with the plug-ins' preference pages, each created when first shown. */
	public static PreferenceDialog createPreferenceDialog(Shell shell) {
		PreferenceManager pages = new PreferenceManager();
		for (IConfigurationElement element : elements("org.eclipse.ui.preferencePages", "page")) {
			// Every page is added at the root; the Eclipse workbench nests a page under the one
			// named by its category attribute.
			pages.addToRoot(new PreferenceNode(element.getAttribute("id"), element.getAttribute("name"), null, null) {
				@Override
				public void createPage() {
					try {
						IWorkbenchPreferencePage page = (IWorkbenchPreferencePage) element
								.createExecutableExtension("class");
						page.setTitle(getLabelText());
						// The page's init gets null; the Eclipse workbench passes the running
						// workbench.
						page.init(null);
						setPage(page);
					} catch (CoreException e) {
						throw new IllegalStateException(e);
					}
				}
			});
		}
		return new PreferenceDialog(shell, pages);
	}
}
