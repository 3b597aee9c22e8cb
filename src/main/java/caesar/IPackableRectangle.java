package caesar;

import java.awt.Rectangle;

/**
 * An object that contains a rectangle, and is sortable, should implement this.
 * When placing multiple items that implement this into a single grid, one may need to do that.
 */
public interface IPackableRectangle<T> extends Comparable<T> {
	/**
	 * A rectangle representing the objects dimensions and the object origin
	 */
	public Rectangle getRectangle();
}
