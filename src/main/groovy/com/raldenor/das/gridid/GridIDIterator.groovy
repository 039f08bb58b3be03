package com.raldenor.das.gridid

/**
 * Gives the password from every start cell of the grid, column by column and row by row,
 * each as generatePasswordByPath writes it with its start point, e.g. "C7:ab3k9".
 */
class GridIDIterator implements Iterator<String> {

	private final GridIDAlgorithm gridId
	private int index = 0

	GridIDIterator(GridIDAlgorithm gridId) {
		this.gridId = gridId
	}

	public boolean hasNext() {
		index < gridId.m_nCols * gridId.m_nRows
	}

	public String next() {
		if (!hasNext()) {
			throw new NoSuchElementException()
		}
		int x = index.intdiv(gridId.m_nRows)
		int y = index % gridId.m_nRows
		index++
		gridId.generatePasswordByPath(x, y, true)
	}
}
