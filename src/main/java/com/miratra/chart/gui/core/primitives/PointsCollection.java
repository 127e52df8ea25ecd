/*
 * Growing list of integer x,y pairs kept in fixed chunks of 100, so adding never copies earlier
 * points. getData joins the chunks into one x row and one y row. clear leaves one empty chunk, so
 * curchunk always exists.
 */
package com.miratra.chart.gui.core.primitives;

import java.util.LinkedList;

public class PointsCollection {

	private final static int CHUNK_SIZE = 100;

	LinkedList<int[][]> chunks = new LinkedList<int[][]>();
	int chunkfill = 0;
	int size = 0;
	int[][] curchunk;

	public PointsCollection() {
		clear();
	}

	public void clear() {
		chunks.clear();
		curchunk = new int[2][CHUNK_SIZE];
		chunks.add(curchunk);
		size = 0;
		chunkfill = 0;
	}

	public void addPoint(int x, int y) {
		if (chunkfill >= CHUNK_SIZE) {
			curchunk = new int[2][CHUNK_SIZE];
			chunks.add(curchunk);
			chunkfill = 0;
		}
		curchunk[0][chunkfill] = x;
		curchunk[1][chunkfill] = y;
		chunkfill++;
		size++;
	}

	public int size() {
		return size;
	}

	public int getLastX() {
		// chunkfill is 0 only while the collection is empty, because a new chunk is started only
		// by the add that fills its first slot; then Integer.MIN_VALUE is returned.
		return (chunkfill == 0 ? Integer.MIN_VALUE : curchunk[0][chunkfill - 1]);
	}

	public int getLastY() {
		return (chunkfill == 0 ? Integer.MIN_VALUE : curchunk[1][chunkfill - 1]);
	}

	public int[][] getData() {
		int[][] result = new int[2][size];
		int start = 0;
		int need = size;
		// Example with 250 points: the chunks give 100, 100 and 50, leaving need at 0.
		for (int[][] data : chunks) {
			int fill = Math.min(CHUNK_SIZE, need);
			System.arraycopy(data[0], 0, result[0], start, fill);
			System.arraycopy(data[1], 0, result[1], start, fill);
			start += fill;
			need -= fill;
		}
		return result;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Size: ").append(size()).append("\r\n");
		int[][] data = getData();
		for (int i = 0; i < data[0].length; i++)
			buf.append(data[0][i]).append(", ").append(data[1][i]).append("\r\n");
		return buf.toString();
	}

}
