// Stand-in for e(fx)clipse (not served): the widget of a window model element; for JavaFX N is the Stage.
package org.eclipse.fx.ui.workbench.renderers.base.widget;

public interface WWindow<N> {

	/**
	 * Returns the toolkit widget of the window (the Stage).
	 */
	N getWidget();
}
