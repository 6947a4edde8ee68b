package com.BrasaLin.Math;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;

public class RotatedGrid implements BinIndexer2D {

	protected double originX = 0.0;
	protected double originY = 0.0;
	protected double angle = 0.0;

	protected double sinAngle = 0.0;
	protected double cosAngle = 1;

	protected double spacing = 100;

	protected double offsetX = 0.0;
	protected double offsetY = 0.0;

	protected int minIndex = Integer.MAX_VALUE;
	protected int maxIndex = Integer.MIN_VALUE;

	public double getOffsetX() {
		return offsetX;
	}

	public double getOffsetY() {
		return offsetY;
	}

	/**
	 * Determine the grid-axis component of the position (x,y)
	 *
	 * @param x x-coordinate of the position
	 * @param y y-coordinate of the position
	 *
	 * @return projection of (x,y) onto the grid axis (zero at the grid origin)
	 */
	public double axialComponent(final double x, final double y) {
		try {
			return cosAngle * (x - originX) + sinAngle * (y - originY);
		} catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
		return 0;
	}

	/**
	 * Determine the perpendicular distance between the given point and the
	 * grid axis
	 *
	 * @param x x-coordinate of the position
	 * @param y y-coordinate of the position
	 *
	 * @return distance from the grid axis
	 */
	public double distanceToGrid(final double x, final double y) {
		try {
			final double axialCoordinate = cosAngle * (x - originX) + sinAngle * (y - originY);
			final double proxX = originX + axialCoordinate * cosAngle;
			final double proxY = originY + axialCoordinate * sinAngle;
			final double dx = x - proxX;
			final double dy = y - proxY;
			return Math.sqrt(dx * dx + dy * dy);
		} catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
		return 0;
	}

	@Override
	public BinIndexer2D clone() {
		final RotatedGrid g = new RotatedGrid();
		g.setSpacing(spacing);
		g.setAngle(angle);
		g.setOrigin(originX, originY);
		return g;
	}

	@Override
	public double getSpacing() {
		return spacing;
	}

	public void setSpacing(final double spacing) {
		this.spacing = spacing;
		update(true);
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(final double angle) {
		this.angle = angle;
		update(true);
	}

	public double getOriginX() {
		return originX;
	}

	public double getOriginY() {
		return originY;
	}

	public void setOrigin(final double originX, final double originY) {
		this.originX = originX;
		this.originY = originY;
		update(true);
	}

	@Override
	public void save(final String filename) {
		try {
			final ParameterTree tree = new ParameterTree();

			tree.double_put(KEY_ORIGIN_X, originX);
			tree.double_put(KEY_ORIGIN_Y, originY);
			tree.double_put(KEY_SPACING, spacing);
			tree.double_put(KEY_ANGLE, angle);

			tree.save(filename);
		} catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void load(final String filename) {
		try {
			final ParameterTree tree = new ParameterTree();

			tree.read(filename);

			originX = tree.double_get(KEYS[0], 0);
			originY = tree.double_get(KEYS[1], 0);
			spacing = tree.double_get(KEYS[4], 1000);
			angle = tree.double_get(KEYS[7], 0);

			update(true);
		} catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void resetBounds() {
		minIndex = Integer.MAX_VALUE;
		maxIndex = Integer.MIN_VALUE;
	}

	@Override
	public void extendBounds(final double x, final double y, final double extent) {
		includePoint(x - extent, y - extent);
		includePoint(x - extent, y + extent);
		includePoint(x + extent, y - extent);
		includePoint(x + extent, y + extent);
	}

	public void includePoint(final double x, final double y) {
		final int index = nearestIndex(x, y);
		minIndex = Math.min(minIndex, index);
		maxIndex = Math.max(maxIndex, index);
	}

	@Override
	public void update(final boolean recalc) {
		try {
			cosAngle = Math.cos(angle);
			sinAngle = Math.sin(angle);
			spacing = Math.max(10, spacing);
			if (recalc) {
				resetBounds();
			}
		} catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public double gridX(final int index) {
		try {
			return originX + cosAngle * (index * spacing);
		} catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
		return 0;
	}

	@Override
	public double gridY(final int index) {
		try {
			return originY + sinAngle * (index * spacing);
		} catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
		return 0;
	}

	@Override
	public int nearestIndex(final double x, final double y) {
		try {
			final double comp = axialComponent(x, y);
			return (int) Math.round(comp / spacing);
		} catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
		return 0;
	}

	public static final String KEY_SPARE;
	public static final String KEY_ORIGIN_X;
	public static final String KEY_ORIGIN_Y;
	public static final String KEY_SPACING;
	public static final String KEY_ANGLE;

	private static final String KEYS[];

	// Decodes the key strings, which are stored in encoded form
	static {
		final String[] decoded = new String[9];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0007';
		int position = -1;
		int key = 2;
		boolean secondPart = false;
		final int[] masks = {54, 121, 29, 83, 28, 6, 112};
		while (true) {
			position++;
			final char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
			} else if (!secondPart) {
				data = "";
				dataLength = "".length();
				chunkLength = '\u0005';
				position = -1;
				key = 75;
				secondPart = true;
			} else {
				break;
			}
		}
		KEYS = decoded;
		KEY_ORIGIN_Y = KEYS[8];
		KEY_ANGLE = KEYS[3];
		KEY_SPACING = KEYS[6];
		KEY_SPARE = KEYS[2];
		KEY_ORIGIN_X = KEYS[5];
	}
}
