package com.raldenor.das.gridid;

import java.security.SecureRandom;

/**
 * The GridIDAlgorithm contains client and server GrdiID algorithms.
 */
public class GridIDAlgorithm
{
	//---------------------------------------------------------------------
	// GridID Constants
	//---------------------------------------------------------------------

	/**
	 * The token code for GridID
	 */
	public static final String TOKEN_CODE = "GridID";
	/**
	 * Use random navigation algorithm.
	 * In this case, user has not to do any action about navigation path.
	 */
	public static final String NAVIGATION_FREE = "F";
	/**
	 * Use user defined (and secret) navigation path (aka. PIN)
	 */
	public static final String NAVIGATION_SECRET = "S";
	/**
	 * Use user defined (and non-secret) navigation path (aka. PIN)
	 */
	public static final String NAVIGATION_CHALLENGE = "C";
	
	/**
	 * Possible grid character set.
	 * In our implementation, we use 0-9, a-z except i, l, o, and q.
	 */
	protected static final String CHARSET = "0123456789abcdefghjkmnprstuvwxyz";
	/**
	 * Valid navigation characters
	 */
	protected static final String VALID_DIRECTIONS = "0123456789ABNUSDWLER";
	/**
	 * The indexes of grid columns
	 */
	protected static final String COLUM_INDEX = "ABCDEFGHJKMNPRSTUVWXYZ";

	private static final int DEFAULT_ROWS = 10;
	private static final int DEFAULT_COLS = 22;
	private static final int DEFAULT_LENGTH = 4;
	private static final int DEFAULT_CELLSIZE = 1;
	private static final boolean DEFAULT_TWOWAY = false;

	//---------------------------------------------------------------------
	// GridID Members
	//---------------------------------------------------------------------
	
	/**
	 * The data sent to the client,
	 */
	protected String m_strClientGridData;
	/**
	 * The data kept in the server db
	 */
	protected String m_strServerGridData;
	/**
	 * Number of columns in client grid
	 */
	protected int m_nCols = DEFAULT_COLS;
	/**
	 * Number of rows in client grid
	 */
	protected int m_nRows = DEFAULT_ROWS;
	/**
	 * Number of characters in each cell
	 */
	protected int m_nCellSize = DEFAULT_CELLSIZE;
	/**
	 * Navigation method
	 */
	protected String m_strNavigation = NAVIGATION_FREE;
	/**
	 * The PIN of given user
	 */
	protected String m_strPIN;
	/**
	 * The navigation path on server side.
	 */
	protected String m_strServerNP;
	/**
	 * The start point on server side.
	 */
	protected String m_strServerStartPoint ;
	/**
	 * Rolling over left-right and up-down
	 */
	protected boolean m_bWrap = true;
	/**
	 * Two-way option
	 */
	protected boolean m_bTwoWay = DEFAULT_TWOWAY;	
	/**
	 * The length of passcode
	 */
	protected int m_nLength = DEFAULT_LENGTH;

	/**
	 * Initialize GridID object
	 * @param strClientGridData The client grid data
	 * @param strServerGridData The server grid data
	 * @param nCols Number of columns in client grid
	 * @param nRows Number of rows in client grid
	 * @param nCellSize Number of characters in each cell
	 * @param strNavigation Navigation method
	 * @param strPIN The PIN of given user
	 * @param bWrap Rolling over left-right and up-down
	 * @param bTwoWay Two-way option
	 * @param nMinLength The length of passcode
	 */
	public GridIDAlgorithm(String strClientGridData, String strServerGridData, int nCols, int nRows, int nCellSize, String strNavigation, String strPIN, boolean bWrap, boolean bTwoWay, int nMinLength)
	{
		m_strClientGridData = strClientGridData;
		m_strServerGridData = strServerGridData;
		m_nCols = nCols;
		m_nRows = nRows;
		m_nCellSize = nCellSize;
		m_strNavigation = strNavigation;
		// Stored normalized, so NavPoint sees only the eight direction characters.
		m_strPIN = NormalizeUDNP(strPIN);
		m_bWrap = bWrap;
		m_bTwoWay = bTwoWay;
		m_nLength = nMinLength;
	}

	/**
	 * Generate client grid data
	 * @param nCols Number of columns in client grid
	 * @param nRows Number of rows in client grid
	 * @param nCellSize Number of characters in each cell
	 * @return The client grid data
	 */
	public static String generateData ( int nCols, int nRows, int nCellSize )
	{
		int nSize = CHARSET.length();

		SecureRandom rand = new SecureRandom();
		// One cell is nCellSize characters; each character is drawn uniformly from the 32 in
		// CHARSET.
		char[] grid = new char [nCols*nRows*nCellSize];
		for ( int i = 0 ; i < nCols*nRows*nCellSize; i++ )
			grid[i] = CHARSET.charAt(rand.nextInt(nSize));
		return new String(grid);
	}
	
	/**
	 * Generate random start point
	 * @return The random start point
	 */
	String generateStartPoint()
	{
		SecureRandom rand = new SecureRandom();
		int x = rand.nextInt(m_nCols);
		int y = rand.nextInt(m_nRows);
		return generateStartPoint(x,y);
	}
	
	/**
	 * Generate start points
	 * @param x the X coordinate of grid point
	 * @param y the Y coordinate of grid point
	 * @return The algebraic representation of grid point
	 */
	String generateStartPoint( int x, int y )
	{
		// COLUM_INDEX has 22 letters, so x must be below 22. y is written in decimal, and only
		// single digits parse back.
		return ""+COLUM_INDEX.charAt(x)+y;
	}

	/**
	 * Verify user's response to server. 
	 * @param challenge The challenge grid points, separated by whitespace
	 * @param response The user response
	 * @return "OK" if response is verified. Otherwise error message will be return.
	 */
	public String verifyResponse( String challenge, String response )
	{
		if (challenge==null || response==null)
			return "E_RESPONSE_INCORRECT";
		
		challenge = challenge.toUpperCase();
		String[] grid = challenge.split("\\s");
		// Each challenge point must be answered by exactly one cell.
		if (response.length()!=grid.length*m_nCellSize)
			return "E_RESPONSE_INCORRECT";
		
		for (int i=0; i<grid.length; i++) {
  			int x = getColIndex(grid[i].charAt(0));
  			// The row is a single digit, so start points address rows 0-9 only.
  			int y = Integer.parseInt(grid[i].substring(1, 2));

  			// The i-th response cell is read as column i of row 0, so a challenge with more points
  			// than m_nCols throws.
  			if(!getDataAt(response,i,0).equals(getDataAt(x,y))) 
				return "E_RESPONSE_INCORRECT";
		}
		
		// Recorded so getServerData answers with the first challenge point and its server cell.
		m_strServerStartPoint = grid[0];
		m_strServerNP = "";
		return "OK";
	}
	
	/**
	 * Normalize (equivalence) PIN number
	 * @param s The input of PIN number
	 * @return The standardized PIN number. In standardized PIN number, it cannot use 2,5,8 or NEWS letters. 2->1; 5->4; 8->7; ENWS->3096
	 */
	protected static String NormalizeUDNP(String s)
	{
		if (s==null || s.equals(""))
			return "";
		
		s = s.toUpperCase();
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<s.length(); i++)
		{
			char ch = s.charAt(i);
			// Folds clock positions and letter directions onto the eight directions NavPoint
			// understands, e.g. "2B5" becomes "1A4" and "nE" becomes "03". Characters not listed
			// are dropped.
			switch (ch)
			{
			case '0':
			case '1':
			case '3':
			case '4':
			case '6':
			case '7':
			case '9':
			case 'A':
				sb.append(ch);
				break;
			case '2':
				sb.append('1');
				break;
			case '5':
				sb.append('4');
				break;
			case '8':
				sb.append('7');
				break;
			case 'N':
			case 'U':
				sb.append('0');
				break;
			case 'E':
			case 'R':
				sb.append('3');
				break;
			case 'W':
			case 'L':
				sb.append('9');
				break;
			case 'S':
			case 'D':
				sb.append('6');
				break;
			case 'B':
				sb.append('A');
				break;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Verify user's input of credential.
	 * @param otp The user's input of credential
	 * @return "OK" if the input of credential is verified by server. Otherwise, error message will be return.
	 */
	public String verifyCredentialWithoutCordinate(String otp)
	{
		if(m_strNavigation.equalsIgnoreCase(NAVIGATION_FREE)) {
			if(otp.length()!=m_nLength*m_nCellSize) return "E_CREDENTIAL_INCORRECT";
		}
		
		// Too short to hold the first cell, e.g. empty.
		if(otp.length()<m_nCellSize) return "E_CREDENTIAL_ERROR";
		String strStartValue = getDataAt(otp,0,0);

		// Every cell holding the first entered value is a candidate start. Scanning goes column by
		// column, and the first start that verifies is kept as the server start point.
		for(int i=0; i<m_nCols; i++)
			for(int j=0; j<m_nRows; j++)
			{
				if(getDataAt(i, j).equals(strStartValue))
				{
					String strStartPoint = this.generateStartPoint(i, j);
					boolean bRet = false;
					// For NAVIGATION_CHALLENGE neither branch runs, so this method never returns
					// "OK".
					if(m_strNavigation.equalsIgnoreCase(NAVIGATION_FREE))
						bRet = verifyRandomNavigationPath(strStartPoint, otp);
					else if(m_strNavigation.equalsIgnoreCase(NAVIGATION_SECRET))
						bRet = verifyUserDefinedNavigationPath(strStartPoint, otp);
					if(bRet) {
						m_strServerStartPoint = strStartPoint;
						return "OK";
					}
				}
			}
		return "E_CREDENTIAL_INCORRECT";
	}

	/**
	 * Verify user's input of credential.
	 * @param strInput The user's input of credential
	 * @return "OK" if the input of credential is verified by server. Otherwise, error message will be return.
	 */
	public String verifyCredential(String strInput)
	{
	 	int nPos = strInput.indexOf(':');
	 	if(nPos==-1)// no coordinate
	 		return verifyCredentialWithoutCordinate(strInput);
	 		
		// Expected form is a column letter, a row digit, a colon, then the password, e.g.
		// "C7:ab3k".
		if(nPos != 2)
			return "E_CREDENTIAL_ERROR";
		
		// At least one password character must follow the colon.
		if(strInput.length() <= 3)
			return "E_CREDENTIAL_ERROR";
		
		// The start point must name a cell of this grid: a column letter, then a row digit.
		int nCol = COLUM_INDEX.indexOf(Character.toUpperCase(strInput.charAt(0)));
		int nRow = Character.digit(strInput.charAt(1), 10);
		if(nCol<0 || nCol>=m_nCols || nRow<0 || nRow>=m_nRows)
			return "E_CREDENTIAL_ERROR";
		
		String strStartPoint = strInput.substring(0,2);
		// Stored before verifying, so it holds this start point even when verification fails.
		m_strServerStartPoint = strStartPoint;
		String strPassword = strInput.substring(3);

		// A random path has no stored length, so the length is fixed here; for a secret path the
		// PIN determines it.
		if(m_strNavigation.equalsIgnoreCase(NAVIGATION_FREE)) {
			if(strPassword.length()!=m_nLength*m_nCellSize) return "E_CREDENTIAL_INCORRECT";
		}
			
		boolean bRet = false;
		if(m_strNavigation.equalsIgnoreCase(NAVIGATION_FREE))
			bRet = verifyRandomNavigationPath(strStartPoint, strPassword);
		else if(m_strNavigation.equalsIgnoreCase(NAVIGATION_SECRET))
			bRet = verifyUserDefinedNavigationPath(strStartPoint, strPassword);
			
		if(bRet)
			return "OK";
		else
			return "E_CREDENTIAL_INCORRECT";
	}
	
	/**
	 * Return the server data
	 * @return The server data
	 */
	public String getServerData()
	{
		// Uses the start point and path recorded by the last successful verification; before one,
		// m_strServerNP is unset.
		return getServerData(m_strServerStartPoint);
	}

	/**
	 * Generate and return the server data with server start point
	 */
    protected String getServerData(String strStartPoint)
    {
		NavPoint pt = new NavPoint( strStartPoint, m_strServerNP );
		
		// The result mirrors the credential format: start point, colon, then the server grid cells
		// along the same path.
		String result = strStartPoint+":";
		while (true)
		{
			result += this.getServerDataAt( pt.x, pt.y );
			if (!pt.GoNext())
				break;
		}
		
		return result;
    }

    /**
     * Return the character at grid point
     * @param data The grid data (string)
     * @param col The index of column
     * @param row The index of row
     * @return The character at grid point
     */
    public String getDataAt(String data, int col, int row )
	{
		if (col<0 || col>=m_nCols)
			throw new IndexOutOfBoundsException();
		if (row>=m_nRows)
			throw new IndexOutOfBoundsException();
		
		// Cells are laid out row by row, m_nCellSize characters each. Example: 22 columns, cell
		// size 2, col 3 row 2 gives (3 + 44) * 2 = 94, so characters 94-95. A negative row is not
		// checked here; substring then throws IndexOutOfBoundsException.
		int nPosition = (col + row * m_nCols) * m_nCellSize;
		return data.substring( nPosition, nPosition + m_nCellSize );
	}
    
    /**
     * Return the character at grid point
     * @param col The index of column
     * @param row The index of row
     * @return The character at grid point
     */
    protected String getDataAt( int col, int row )
    {
    	return getDataAt( m_strClientGridData, col, row );
    }
    
    /**
     * Return the character at grid point
     * @param col The index of column
     * @param row The index of row
     * @return The character at grid point
     */
    protected String getServerDataAt( int col, int row )
    {
    	return getDataAt( m_strServerGridData, col, row );
    }
    
    /**
     * Return the index of column from keyboard letter
     * @param ch The letter of keyboard
     * @return The index of column
     */
    protected int getColIndex(char ch)
	{
		// ch must be uppercase; any letter not in COLUM_INDEX throws.
		for (int i=0; i<COLUM_INDEX.length(); i++)
			if (COLUM_INDEX.charAt(i)==ch)
				return i;
		throw new IndexOutOfBoundsException();
	}
    
    /**
     * Generate the password by PIN
     * @param x the X coordinate of the start grid point
     * @param y the Y coordinate of the start grid point
     * @param bGenStartPoint True, if want to generate start point in algebraic representation
     * @return The password
     */
    public String generatePasswordByPath( int x, int y, boolean bGenStartPoint )
	{
   		if (x>=m_nCols)
   			return "";
    	NavPoint pt = new NavPoint( x, y, m_strPIN );
    	StringBuffer sb = new StringBuffer();
    	
    	if (bGenStartPoint)
    	{
	    	sb.append( generateStartPoint( x, y ) );
	    	sb.append( ":" );
    	}

    	while (true)
		{
    		// Without wrapping, a step can leave the grid; the result is then an empty string
    		// rather than an exception.
    		if (pt.x<0 || pt.x>=m_nCols)
    			return "";
    		if (pt.y<0 || pt.y>=m_nRows)
    			return "";
    		sb.append( getDataAt( pt.x, pt.y ) );
    		if (!pt.GoNext())
    			break;
		}

    	return sb.toString();
	}
    
    /**
     * Verify User Define Navigation Path
     * @param strStartPoint Server Start Point
     * @param strPassword User input password
     * @return True if input password is correct, otherwise return false.
     */
    protected boolean verifyUserDefinedNavigationPath(String strStartPoint, String strPassword)
    {
    	try
    	{
    		// An empty PIN gives no path, so nothing can match.
    		if (m_strPIN.equals(""))
    			return false;

    		NavPoint pt = new NavPoint(strStartPoint,m_strPIN);
    		while(true)
    		{
    			if(strPassword.length()==0)
    				return false;
    			if(!getDataAt(strPassword, 0, 0).equals(getDataAt(pt.x, pt.y)))
    				return false;
    			strPassword = strPassword.substring( m_nCellSize );
    			if (!pt.GoNext())
    				break;
    		}
    		// Input left after the path's last cell makes the password too long.
    		if (strPassword.length()!=0)
    			return false;
    		
    		// Recorded so getServerData replays the same path.
    		m_strServerNP = m_strPIN;
    		return true;
    	}
    	catch ( IndexOutOfBoundsException ex )
    	{
    		// Raised by a password shorter than the path or by a step off an unwrapped grid.
    		return false;
    	}
    }

    /**
     * Verify Random Navigation Path by recursion
     * @param strStartPoint Server start point
     * @param strPassword User input password
     * @return True if input password is correct, otherwise return false.
     */
    protected boolean verifyRandomNavigationPath( String strStartPoint, String strPassword )
    {
    	// Cleared here because recurseRNPVerify only ever prepends to it.
    	m_strServerNP = "";
    	NavPoint pt = new NavPoint(strStartPoint);
    	// The column letter is checked by getColIndex; the row digit is checked here.
    	if(pt.y>=m_nRows)
    		throw new IndexOutOfBoundsException();
    	
    	return recurseRNPVerify( pt, strPassword );
    }
    
    /**
     * Recursively Verify Random Navigation Path 
     * @param pt The current grid point
     * @param password The remaining part of the user input password
     * @return True if the remaining password matches a path from the point, otherwise false.
     */
    protected boolean recurseRNPVerify( NavPoint pt, String password )
    {
    	if (password.equals(""))
    		return true;

    	if(!getDataAt(password, 0, 0).equals(getDataAt(pt.x, pt.y)))
			return false;

		password = password.substring( m_nCellSize );
    	// The copy leaves the caller's point unmoved. Because the copy constructor does not take
    	// the path, the copy gets the full eight-direction set to try.
    	pt = new NavPoint( pt );
    	while(pt.GoNext())
    	{
    		// Without wrapping a step can leave the grid, where no cell can match.
    		boolean bOnGrid = pt.x>=0 && pt.x<m_nCols && pt.y>=0 && pt.y<m_nRows;
    		if (bOnGrid && recurseRNPVerify( pt, password ))
    		{
        		// An empty remainder means the recursive call matched without moving, so that step
        		// adds no direction. Prepending while the recursion unwinds leaves m_strServerNP
        		// in order from the start: a 4-cell password yields 3 direction characters.
        		if (!password.equals(""))
        			m_strServerNP = pt.getCurrentDirection() + m_strServerNP;
        		return true;
    		}
    		// Undo the single move before trying the next direction; only one step of history is
    		// kept.
    		pt.GoBack();
    	}
    	return false;
    }
    
    
    /**
     * A grid position that moves step by step along a navigation path
     */
    class NavPoint
    {
		/**
		 * Default direction set, read as clock positions: 0 up, 1 up-right, 3 right, 4 down-right,
		 * 6 down, 7 down-left, 9 left, A up-left. Points built without a path keep it, so GoNext
		 * tries all eight neighbours in this order.
		 */
		public String direction = "0134679A";
		public int x;
		public int y;
		private int backX = -1;
		private int backY = -1;
		private char lastDir;
		
    	public NavPoint( String start, String udnp )
    	{
    		direction = udnp.toUpperCase();
    		ParseStartPoint( start );
    	}
    	public NavPoint( int x, int y, String udnp )
    	{
    		direction = udnp.toUpperCase();
    		this.x = x;
    		this.y = y;
    	}
    	public NavPoint( String start )
    	{
    		ParseStartPoint( start );
    	}
    	public NavPoint( NavPoint pt )
    	{
    		x = pt.x;
			y = pt.y;
    	}
    	
    	public char getCurrentDirection()
    	{
    		return lastDir;
    	}
    	
    	protected void ParseStartPoint( String start )
    	{
    		start = start.toUpperCase();
			x = getColIndex( start.charAt(0) );
			y = Integer.parseInt( start.substring(1,2) );
    	}
    	
		protected int MoveX( int x, boolean bRight )
		{
			// true increases x and false decreases it; MoveY likewise increases y when bDown is
			// true.
			if (bRight)
				x++;
			else
				x--;
			// With wrapping, stepping off one edge enters at the opposite edge. Without it the
			// value may be -1 or the column count, and callers must check.
			if (m_bWrap)
			{
				if (x<0)
					x = m_nCols - 1;
				else if (x>=m_nCols)
					x = 0;
			}
			return x;
		}
		
		protected int MoveY( int y, boolean bDown )
		{
			if (bDown)
				y++;
			else
				y--;
			if (m_bWrap)
			{
				if (y<0)
					y = m_nRows - 1;
				else if (y>=m_nRows)
					y = 0;
			}
			return y;
		}

		public boolean GoNext()
		{
			if (direction.equals(""))
				return false;

			// Saved for GoBack, which undoes only this last step.
			backX = x;
			backY = y;
			
			char ch = direction.charAt(0);
			// Directions are consumed from the front; once none are left, GoNext returns false.
			lastDir = ch;
			direction = direction.substring(1);

			switch ( ch )
			{
			case '0':
				y = MoveY( y, false );
				break;
			case '1':
				y = MoveY( y, false );
				x = MoveX( x, true );
				break;
			case '3':
				x = MoveX( x, true );
				break;
			case '4':
				y = MoveY( y, true );
				x = MoveX( x, true );
				break;
			case '6':
				y = MoveY( y, true );
				break;
			case '7':
				y = MoveY( y, true );
				x = MoveX( x, false );
				break;
			case '9':
				x = MoveX( x, false );
				break;
			case 'A':
				y = MoveY( y, false );
				x = MoveX( x, false );
				break;
			}
			
			return true;
		}
		
		void GoBack()
		{
			// -1 in both means GoNext has not moved yet, so there is nothing to undo.
			if(backX==-1 && backY==-1) return;
			x = backX;
			y = backY;
		}
    }
}
