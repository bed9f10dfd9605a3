import processing.core.PApplet;

public class n0rad extends PApplet {
	
	/**
	 * Non-static inner class, so every instance needs an enclosing n0rad instance.
	 */
	class DesktopTextRenderer {
	}
	
}
