/* Stand-in for the PhotoView library (not served here); only the members the project calls. */
package com.github.chrisbanes.photoview;

public interface OnViewDragListener {
    void onDrag(float dx, float dy);
}
