/*
 * Keeps a list of 2D points and tracks which active point lies nearest a target by squared
 * distance. reset must run first to create the storage and set the target, after which add updates
 * the nearest as points arrive. remove only marks an entry inactive without touching the nearest,
 * so findNearest rescans before getNearest is read again.
 */
package unnamed;

import java.util.Vector;

public final class PointList {
    // Entries are {x, y, active}; removed points stay with active = 0.
    private Vector points = null;
    public int count = 0;

    private int targetX, targetY;
    private int bestDistance;
    private int bestIndex = -1;

    public final void reset(PackedPoint target) {
        points = new Vector(30);
        count = 0;
        targetX = target.getX();
        targetY = target.getY();
        // Points at squared distance 65535 or more never become nearest, e.g. dx = 256, dy = 0
        // gives 65536.
        bestDistance = 65535;
        bestIndex = -1;
    }

    public final void add(PackedPoint pt) {
        count++;
        int x = pt.getX(), y = pt.getY();
        // Squared distance avoids a square root while keeping the order, e.g. target (0,0) and
        // point (3,4) give 25.
        int distance = (targetX - x) * (targetX - x)
            + (targetY - y) * (targetY - y);

        this.points.addElement(new int[] {x, y, 1});

        // Strict comparison keeps the earliest point on ties.
        if (distance < bestDistance) {
            bestDistance = distance;
            bestIndex = this.points.size() - 1;
        }
    }

    public final void findNearest(PackedPoint target) {
        targetX = target.getX();
        targetY = target.getY();

        bestDistance = 65535;
        bestIndex = -1;

        for (int idx = 0; idx < points.size(); idx++) {
            int[] point = (int[]) points.elementAt(idx);
            if (point[2] != 1) {
                continue;
            }

            int distance = (targetX - point[0]) * (targetX - point[0])
                + (targetY - point[1]) * (targetY - point[1]);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = idx;
            }
        }
    }

    public final void remove(PackedPoint pt) {
        count--;

        for (int idx = 0; idx < points.size(); idx++) {
            int[] point = (int[]) points.elementAt(idx);
            if (point[2] != 1) {
                continue;
            }

            if (point[0] == pt.getX() && point[1] == pt.getY()) {
                point[2] = 0;
                // Only the first active match is cleared, so duplicates need one remove each.
                break;
            }
        }
    }

    public final PackedPoint getNearest() {
        int[] bestPt = (int[]) points.elementAt(bestIndex);
        return new PackedPoint(bestPt[0], bestPt[1]);
    }

    public final int[] toArray() {
        // Sized from count, two slots per active point, filled as x then y.
        int[] arr = new int[count * 2];
        int i = 0;

        for (int idx = 0; idx < points.size(); idx++) {
            int[] point = (int[]) points.elementAt(idx);
            if (point[2] != 1) {
                continue;
            }

            arr[i++] = point[0];
            arr[i++] = point[1];
        }

        return arr;
    }
}
