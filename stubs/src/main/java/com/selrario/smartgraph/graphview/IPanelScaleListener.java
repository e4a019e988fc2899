// Stand-in for the SmartGraph fork com.selrario.smartgraph (not served): tells the panel the scale
// it is shown at (zoom), so dragging a vertex follows the pointer.
package com.selrario.smartgraph.graphview;

public interface IPanelScaleListener {

	double getScale();
}
