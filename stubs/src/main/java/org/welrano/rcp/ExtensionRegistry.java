// Stand-in for the application's framework (org.welrano.rcp): typed access to the elements of
// an extension point, read from Equinox's extension registry.
package org.welrano.rcp;

import java.lang.reflect.ParameterizedType;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * One new T (the type argument of the subclass) per element of the extension whose id is
 * parentId, under the point pluginId.extensionPointName, keyed by each element's id.
 */
public abstract class ExtensionRegistry<T> {
	private final String pointId;
	private final String parentId;
	private Map<String, T> registry;

	public ExtensionRegistry(String pluginId, String extensionPointName, String parentId) {
		this.pointId = pluginId + "." + extensionPointName;
		this.parentId = parentId;
	}

	protected abstract void configure(String parentId, T t, IConfigurationElement element);

	@SuppressWarnings("unchecked")
	public Map<String, T> getRegistry() {
		if (registry == null) {
			registry = new LinkedHashMap<>();
			Class<?> type = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass())
					.getActualTypeArguments()[0];
			for (IExtension extension : extensions(pointId)) {
				if (!parentId.equals(extension.getUniqueIdentifier()))
					continue;
				for (IConfigurationElement element : extension.getConfigurationElements()) {
					try {
						T t = (T) type.getDeclaredConstructor().newInstance();
						configure(parentId, t, element);
						registry.put(element.getAttribute("id"), t);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return registry;
	}

	/** Fills the ids and the names of the extensions to the point pluginId.extensionPointName. */
	public static void getParentIdentifiers(String pluginId, String extensionPointName, List<String> ids,
			Map<String, String> labels) {
		for (IExtension extension : extensions(pluginId + "." + extensionPointName)) {
			ids.add(extension.getUniqueIdentifier());
			labels.put(extension.getUniqueIdentifier(), extension.getLabel());
		}
	}

	private static IExtension[] extensions(String pointId) {
		IExtensionPoint point = RegistryFactory.getRegistry().getExtensionPoint(pointId);
		return point == null ? new IExtension[0] : point.getExtensions();
	}
}
