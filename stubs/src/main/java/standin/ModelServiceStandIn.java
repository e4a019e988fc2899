// Host stand-in: the e4 model service (EModelService). The program only receives it; none of its
// members is called, so each one reports that it is not offered here.
package standin;

import java.lang.reflect.Proxy;

import org.eclipse.e4.ui.workbench.modeling.EModelService;

public final class ModelServiceStandIn {

	private ModelServiceStandIn() {
	}

	public static EModelService create() {
		return (EModelService) Proxy.newProxyInstance(EModelService.class.getClassLoader(),
				new Class<?>[] { EModelService.class }, (proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class)
						return method.invoke(ModelServiceStandIn.class, args);
					throw new UnsupportedOperationException(method.getName());
				});
	}
}
