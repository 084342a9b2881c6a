package Taxi;

/**
 * Mutable rectangle with top-left x, y; drawRegion uses it as the visible area.
 */
final class ClipRect {
	public int x, y, width, height;
	
	ClipRect() { // координаты clipRect
		x=0;
		y=0;
		width=0;
		height=0;
	}
	
	ClipRect(int _x, int _y, int _width, int _height) {
		x=_x;
		y=_y;
		width=_width;
		height=_height;
	}
	
	public final void set(int _x, int _y, int _width, int _height) {
		x=_x;
		y=_y;
		width=_width;
		height=_height;
	}
}
