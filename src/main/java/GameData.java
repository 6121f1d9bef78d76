/*
 * Holds shared constants for the game: a small plain system font with a derived glyph width,
 * resource paths for leaders, consorts, generals, seasons and animations, turn orders, and tables
 * of screen coordinates and indices. Interface fields initialize in declaration order, so font
 * must be set before loadCharWidth reads it; buttonTable is built through a helper the same way.
 */
import javax.microedition.lcdui.Font;

interface GameData {

  public static final Font font = loadFont();

	// Define Font and related properties
  static Font loadFont() {

    return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  /**
   * Width of one wide CJK glyph plus 2 pixels of padding; it depends on font, which is declared
   * above and therefore already initialized.
   */
  public static final int charWidth = loadCharWidth();

  static int loadCharWidth() {
    font.getHeight();
    return font.stringWidth("宽")+2;
  }

	public static final String[] leaderNames={"刘备","曹操","孙权"};	// Names of Leaders
	public static final String[] leaderPaths={ // Resource paths of the leaders
		"/liubei","/caocao","/sunquan"
	};

	public static final String[] consortPaths={ 	 // Resource paths
		"/sunshangxiang","/diaochan","/huangyueying"
	};

	/**
	 * Rows follow leaderNames order, and each row starts with its own leader; Sun Quan's row, for
	 * example, runs 2, then 0, then 1.
	 */
	public static final byte[][] turnOrders={
			/*刘备*/ {0,1,2},
			/*曹操*/ {1,0,2},
			/*孙权*/ {2,0,1}
	};

	public static final int[][] cardRects={
		{105,105+25	,170, 85},
		{105,105+25,170,115},
		{105,105+25,170,55}
	};
	public static final String[] seasonPaths={ // Resource addresses for four Seasons
		"/Spring","/summer","/autumn","/winter"
	};	
	
	// Total 22 Generals
	public static final byte[] groupStarts={0,5,11};
	/**
	 * The four rows hold 5, 6, 4 and 7 entries and cover 0 to 21 once each, matching the 22
	 * entries of generalPaths.
	 */
	public static final byte[][] groupIndices={ // Division of 22 Generals
			{0,1,2,3,4},
			{5,6,7,8,9,10},
			{11,12,13,14},
			{15,16,17,18,19,20,21}
	};
	public static final String[] generalPaths={
			"/zhaoyun","/guanyu","/zhangfei","/zhugeliangXX","/huangyueying",
			"/zhenji","/guojia","/dianwei","/xuchu","/zhangliao","/xuhuang",
			"/luxun","/zhouyu","/sunshangxiang","/ganling",
			"/pangtong","/huangzhong","/simayi","/zhangjiao",
			"/huatuo","/diaochan","/lvmeng"
	};

	public static final short[][] spriteOffsets={
			{23, 217},
			{74, 74},
			{-15,-15},
			{-5,-5},
			{46,200},
			{222,214}
	};
	public static final short[][] spritePositions={
			{54,305},
			{20,50},
			{215,50},
			
	};

		// Animation Resource Address Table
	public static final String[][] animationPaths={
			// Liu Bei
			{"/liubei_Win.bin","/liubei_lose.bin","/liubei_dapai.bin","/liubei_kaichang.bin"},
			// Cao Cao
			{"/caocao_Win.bin","/caocao_lose.bin","/caocao_dapai.bin","/caocao_kaichang.bin"},
			// Sun Quan
			{"/sunquan_Win.bin","/sunquan_lose.bin","/sunquan_dapai.bin","/sunquan_kaichang.bin"}
	};
	public static final int[][] pointPositions={
			{126,192},
			{67,214},
			{196,226}
	};
	/**
	 * Each row holds three x,y pairs whose x values fall from 150 to 105 to 85.
	 */
	public static final int[][] STATS_PANEL={
			{150,195, 105,195, 85,215},
			{150,240,105,240,85,260},
			{150,150, 105,150, 85,170}
	};
	public static final int[] slotIndices={44,46,53};
	/**
	 * The three rows hold 20, 17 and 17 entries, and the first row ends with the three values of
	 * slotIndices.
	 */
	public static final int[][] cardIndexGroups={
			{1,0,2,9,13,17,16,21,25,24,33,32,35,36,38,41,45,44,46,53},
			{5,4,11,12,14,15,22,23,28,30,37,39,40,42,43,51,52},
			{3,6,7,8,10,19,18,20,26,27,29,31,34,47,49,48,50}
	};

	public static final int[][] buttonTable = buildButtonTable();

	/**
	 * The second column runs 37 to 69 with no gaps, and the first column splits the rows into
	 * blocks tagged 1, 0 and 2 of 13, 11 and 9 rows.
	 */
	static int[][] buildButtonTable() {
		return new int[][]{ 
			{1,0*1+37,40, 13,16,13},
			{1,1*1+37,30, 11,11,-1},
			{1,2*1+37,20, 6,15,-1},
			{1,3*1+37,30, 33,20,-1},
			{1,4*1+37,40, 31,5,-1},
			{1,5*1+37,30, 27,1,-1},
			{1,6*1+37,30, 32,25,-1},
			{1,7*1+37,20, 30,26,-1},
			{1,8*1+37,40, 24,0,14},
			{1,9*1+37,20, 28,21,-1},
			{1,10*1+37,30,29,6,-1},
			{1,11*1+37,40,22,10,-1},
			{1, 12*1+37,0,22,30,-1},
			{0,12*1+38,20, 7,13,7}, 
			{0,13*1+38,30, 4,3,-1},
			{0,14*1+38,30, 5,27,8},
			{0,15*1+38,20, 12,8,-1},
			{0,16*1+38,40, 19,7,9},
			{0,17*1+38,20, 8,17,-1},
			{0,18*1+38,30, 21,12,10},
			{0,19*1+38,30, 9,22,-1},
			{0,20*1+38,40, 10,2,-1},
			{0,21*1+38,30, 20,19,-1},
			{0,22*1+38,0,22,30,-1},
			{2,23*1+38,30, 26,9,2}, 
			{2,24*1+38,30, 14,4,-1},
			{2,25*1+38,20, 23,28,-1},
			{2,26*1+38,30, 18,14,3},
			{2,27*1+38,40, 25,23,-1},
			{2,28*1+38,20, 17,29,-1},
			{2,29*1+38,20, 15,18,4},
			{2,30*1+38,20, 16,24,-1},
			{2,31*1+38,0,22,30,-1}
		};
	}
	
	/**
	 * Row r uses base b = 6r and lists b, b+2 and b+4, then b+1, b+3 and b+5; row 1, for example,
	 * is 6, 8, 10, 7, 9, 11.
	 */
	public static final int[][] frameTable={
		{0,0*1+2,0*1+4, 1,0*1+3,0*1+5},
		{6,6*1+2,6*1+4, 7,6*1+3,6*1+5},
		{12,12*1+2,12*1+4, 13,12*1+3,12*1+5},
		{18,18*1+2,18*1+4, 19,18*1+3,18*1+5},
		{24,24*1+2,24*1+4, 25,24*1+3,24*1+5},
		{30,30*1+2,30*1+4, 31,30*1+3,30*1+5},
		{36,36*1+2,36*1+4, 37,36*1+3,36*1+5},
		{42,42*1+2,42*1+4, 43,42*1+3,42*1+5}
	};
	
	
	/**
	 * The rows evaluate to {0,1}, {5,6} and {11,12}, and their first values equal groupStarts.
	 */
	public static final int[][] spanTable={
		{0+0,0+1},
		{4+1,4+2},
		{6+5,6+6}
	};
}
