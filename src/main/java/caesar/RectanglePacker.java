/*
 * Computes a position for each packable rectangle and returns the size of the area that holds them
 * all, writing each placement into the Rectangle that getRectangle() returns. LINEAR stacks them
 * in one column in insertion order. GREEDY pads each rectangle by SPACING and places them largest
 * first at a corner of an already placed one, choosing the corner that keeps the used extent
 * smallest, then slides it right and up. The GREEDY result is rounded up to targetWidth and
 * targetHeight, which only ever double and carry over between pack calls.
 */
package caesar;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class RectanglePacker {
    /**
     * Total padding per rectangle: GREEDY adds it to width and height while placing, then removes
     * it and shifts each rectangle by half, leaving SPACING / 2 on every side.
     */
    private static final int SPACING = 4;

    public static enum RectanglePackMode {
        LINEAR,
        GREEDY
    };

    private static final Comparator<IPackableRectangle<?>> sizeComparator = new Comparator<IPackableRectangle<?>>() {
        @Override
        public int compare(IPackableRectangle<?> o1, IPackableRectangle<?> o2) {
            // Larger area sorts first and equal areas fall back to descending hashCode, so two
            // rectangles with equal area and equal hash code compare as the same and the TreeSet
            // keeps only one.
            int result = o2.getRectangle().width * o2.getRectangle().height - o1.getRectangle().width * o1.getRectangle().height;
            if (result == 0)
                result = Integer.compare(o2.hashCode(), o1.hashCode());
            return result;
        }
    };

    @SuppressWarnings("unused")
    private static final Comparator<Line> lineComparator = new Comparator<Line>() {
        @Override
        public int compare(Line o1, Line o2) {
            int result = (int) (o2.startY - o1.startY);
            if (result == 0)
                result = (int) (o2.startX - o1.startX);
            if (result == 0)
                result = (int) (o2.endY - o1.endY);
            if (result == 0)
                result = (int) (o2.endX - o1.endX);
            return -result;
        }
    };

    private RectanglePackMode packMode;

    /**
     * Insertion-ordered, so LINEAR stacks rectangles in the order given, and an element equal to
     * one already held is stored once.
     */
    private LinkedHashSet<IPackableRectangle<?>> freeRectangles;

    /**
     * Doubled by GREEDY and never reset, so a later pack call starts from the size the previous
     * call reached.
     */
    private int targetWidth = 32;
    private int targetHeight = 32;

    public RectanglePacker(Collection<? extends IPackableRectangle<?>> rectangles, RectanglePackMode packMode) {
        this.freeRectangles = new LinkedHashSet<IPackableRectangle<?>>(rectangles);
        this.packMode = packMode;
    }

    public Rectangle pack() {
        // Create the bounding box
        if (packMode == RectanglePackMode.LINEAR) {
            Rectangle boundingBox = new Rectangle(0, 0, 0, 0);
            for (IPackableRectangle<?> rectangle : freeRectangles) {
                // Stacks vertically at x = SPACING / 2, keeping SPACING / 2 free on each side as
                // GREEDY does; with SPACING 4, a first rectangle of height 10 sits at y 2 and the
                // next one at y 16.
                rectangle.getRectangle().setLocation(SPACING / 2, boundingBox.height + SPACING / 2);
                // Width becomes the widest rectangle plus SPACING, and height grows by SPACING per
                // rectangle: widths 10 and 20 with heights 10 and 5 give a box 24 by 23.
                boundingBox.setSize(boundingBox.width < rectangle.getRectangle().width + SPACING ? rectangle.getRectangle().width + SPACING : boundingBox.width, boundingBox.height + SPACING + rectangle.getRectangle().height);
            }

            // Return the resulting bounding box for packing
            return boundingBox;
        } else if (packMode == RectanglePackMode.GREEDY) {
            Rectangle boundingBox = new Rectangle(0, 0, 0, 0);
            SortedSet<IPackableRectangle<?>> freeRectanglesBySize = new TreeSet<IPackableRectangle<?>>(sizeComparator);
            Set<IPackableRectangle<?>> packedRectangles = new LinkedHashSet<IPackableRectangle<?>>();

            for (IPackableRectangle<?> rect : freeRectangles) {
                // Padding is applied before insertion because the comparator reads the current
                // size, and the overlap tests below compare these padded sizes.
                rect.getRectangle().setSize(rect.getRectangle().width + SPACING, rect.getRectangle().height + SPACING);
                freeRectanglesBySize.add(rect);
            }

            for (IPackableRectangle<?> rectangle : freeRectanglesBySize) {
                // The first rectangle has no corners to try, so it goes to the origin and the
                // continue skips the power-of-two rounding; with a single 10 by 10 rectangle the
                // result is 14 by 14.
                Set<Point> availablePositions = getAvailablePositions(boundingBox, packedRectangles, false);

                if (availablePositions.isEmpty()) {
                    rectangle.getRectangle().setLocation(boundingBox.x, boundingBox.y);
                    boundingBox.setSize(rectangle.getRectangle().width, rectangle.getRectangle().height);
                    packedRectangles.add(rectangle);
                    continue;
                }

                Point usedPoint = null;
                Point usedSize = null;
                // Each candidate is added temporarily to measure the extent it would give, then
                // removed so later tests see only real placements.
                availableLoop: for (Point point : availablePositions) {
                    rectangle.getRectangle().setLocation(point);

                    if (intersectsAny(rectangle.getRectangle(), packedRectangles))
                        continue availableLoop;

                    packedRectangles.add(rectangle);
                    Point newSize = getNewSize(packedRectangles, boundingBox);
                    // The first corner that fits is always taken. A later corner replaces it if
                    // its extent area is no larger, so ties go to the later one, and each side
                    // stays below 1024 unless the box already exceeds 1024 on that side.
                    if (usedPoint == null || (newSize.x * newSize.y <= usedSize.x * usedSize.y && (boundingBox.width > 1024 || newSize.x < 1024) && (boundingBox.height > 1024 || newSize.y < 1024))) {
                        usedPoint = point;
                        usedSize = newSize;
                    }
                    packedRectangles.remove(rectangle);
                }

                rectangle.getRectangle().setLocation(usedPoint);
                packedRectangles.add(rectangle);
                Point newSize = getNewSize(packedRectangles, boundingBox);
                boundingBox.setSize(newSize.x, newSize.y);
                packedRectangles.remove(rectangle);

                Point bestLocation = new Point(usedPoint);

                // Moves right in steps of 2 and, in each column, up as far as the rectangle stays
                // clear. A rectangle at x 0 or 1 is not moved. The loop stops when a step right
                // overlaps or passes the box's right edge.
                while (rectangle.getRectangle().x > 1 && rectangle.getRectangle().getMaxX() <= boundingBox.getWidth()) {
                    // Steps up by 2, or by 1 when y is 1; at y 0 the step is 0 and the inner loop
                    // does not run.
                    int yDiff = rectangle.getRectangle().y > 1 ? 2 : rectangle.getRectangle().y;
                    while (rectangle.getRectangle().y >= yDiff && yDiff != 0) {
                        rectangle.getRectangle().setLocation(rectangle.getRectangle().x, rectangle.getRectangle().y - yDiff);

                        if (!intersectsAny(rectangle.getRectangle(), packedRectangles)) {
                            bestLocation.x = rectangle.getRectangle().x;
                            bestLocation.y = rectangle.getRectangle().y;
                            yDiff = rectangle.getRectangle().y > 1 ? 2 : rectangle.getRectangle().y;
                        } else {
                            // On overlap the last clear height is restored and the column ends.
                            rectangle.getRectangle().setLocation(rectangle.getRectangle().x, rectangle.getRectangle().y + yDiff);
                            if (rectangle.getRectangle().y < bestLocation.y) {
                                bestLocation.x = rectangle.getRectangle().x;
                                bestLocation.y = rectangle.getRectangle().y;
                            }
                            break;
                        }
                    }
                    rectangle.getRectangle().setLocation(rectangle.getRectangle().x + 2, rectangle.getRectangle().y);
                    if (intersectsAny(rectangle.getRectangle(), packedRectangles))
                        break;
                }

                rectangle.getRectangle().setLocation(bestLocation);
                // Falls back to the corner chosen above if the refined spot overlaps.
                if (intersectsAny(rectangle.getRectangle(), packedRectangles)) {
                    rectangle.getRectangle().setLocation(usedPoint);
                }
                packedRectangles.add(rectangle);

                // Rounds up by doubling: with both targets at 32, a 70 by 30 extent becomes 128 by
                // 32.
                while (boundingBox.getWidth() > targetWidth) {
                    targetWidth *= 2;
                }
                while (boundingBox.getHeight() > targetHeight) {
                    targetHeight *= 2;
                }
                boundingBox.setSize(targetWidth, targetHeight);
            }

            for (IPackableRectangle<?> rect : freeRectangles) {
                freeRectanglesBySize.add(rect);
                // Removing the padding centres each rectangle in its slot: a 14 by 14 slot at (14,
                // 0) becomes a 10 by 10 rectangle at (16, 2).
                rect.getRectangle().setSize(rect.getRectangle().width - SPACING, rect.getRectangle().height - SPACING);
                rect.getRectangle().setLocation(rect.getRectangle().x + SPACING / 2, rect.getRectangle().y + SPACING / 2);
            }
            return boundingBox;
        } else {
            // One of the rectangle packing modes we haven't implemented.
            throw new UnsupportedOperationException("Rectangle pack mode " + packMode + " isn't implemented or doesn't exist.");
        }
    }

    private boolean intersectsAny(Rectangle rectangle, Set<IPackableRectangle<?>> packedRectangles) {
        boolean intersectsAny = false;
        for (IPackableRectangle<?> other : packedRectangles) {
            // Rectangle.intersects ignores shared edges, so padded slots may touch and their
            // contents end up SPACING apart.
            if (rectangle.intersects(other.getRectangle()) || rectangle.contains(other.getRectangle()) || other.getRectangle().contains(rectangle)) {
                intersectsAny = true;
                break;
            }
        }
        return intersectsAny;
    }

    private Point getNewSize(Set<IPackableRectangle<?>> rectangles, Rectangle boundingBox) {
        float maxX = 0;
        float maxY = 0;
        for (IPackableRectangle<?> rect : rectangles) {
            if (rect.getRectangle().getMaxX() > maxX)
                maxX = (float) rect.getRectangle().getMaxX();
            if (rect.getRectangle().getMaxY() > maxY)
                maxY = (float) rect.getRectangle().getMaxY();
        }
        // Returns the far edges measured from the box origin: rectangles ending at x 14 and 28 and
        // at y 14 and 20 give (28, 20).
        return new Point((int) maxX - boundingBox.x, (int) (maxY - boundingBox.y));
    }

    /**
     * Offers the top-right, bottom-right and bottom-left corners of each placed rectangle,
     * dropping repeated points and keeping placement order. With restrictToBox set, points on the
     * box's right or bottom edge are excluded.
     */
    public Set<Point> getAvailablePositions(Rectangle boundingBox, Set<IPackableRectangle<?>> packedRectangles, boolean restrictToBox) {
        Set<Point> positions = new LinkedHashSet<Point>();
        for (IPackableRectangle<?> rect : packedRectangles) {

            if (!restrictToBox || boundingBox.contains((int) rect.getRectangle().getMaxX(), rect.getRectangle().y)) {
                positions.add(new Point((int) rect.getRectangle().getMaxX(), rect.getRectangle().y));
            }
            if (!restrictToBox || boundingBox.contains((int) rect.getRectangle().getMaxX(), (int) rect.getRectangle().getMaxY())) {
                positions.add(new Point((int) rect.getRectangle().getMaxX(), (int) rect.getRectangle().getMaxY()));
            }

            if (!restrictToBox || boundingBox.contains(rect.getRectangle().x, (int) rect.getRectangle().getMaxY())) {
                positions.add(new Point(rect.getRectangle().x, (int) rect.getRectangle().getMaxY()));
            }
        }
        
        return positions;
    }

    /**
     * Used at the next pack call; rectangles already placed are not moved.
     */
    public void addRectangle(IPackableRectangle<?> rectangle) {
        freeRectangles.add(rectangle);
    }

    public RectanglePackMode getPackMode() {
        return packMode;
    }

    private class Line {
        private float startX;
        private float startY;
        private float endX;
        private float endY;
    }
}
