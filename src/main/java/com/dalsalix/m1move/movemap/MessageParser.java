/*
 * Parses a location text message into a vehicle name, at-points and distance points, using
 * parallel literal tables in which each column is one language index. parseMessage resets all
 * state and walks the text left to right, with parsedIndex as a shared cursor. It first reads the
 * at-place clauses that occur before the first distance unit, then the comma-separated distance
 * entries, each split into distance, compass direction and place name. getPoints then positions
 * every point for a zoom and centre.
 */
package com.dalsalix.m1move.movemap;

import com.dalsalix.m1move.sms.DalsalixSmsMessage;

import java.util.Enumeration;
import java.util.Vector;

public class MessageParser {
	// NOTE: order matters!
	public static final String[] NEARESTPOINT_LITERALS = {
		"\u0627\u0644\u0623\u0645\u0627\u0643\u0646 \u0627\u0644\u0623\u0642\u0631\u0628","lokasi terdekat","\u6700\u8fd1\u4f4d\u7f6e", "najblize lokacije",
		"nearest locations","l\u00e4himm\u00e4t maamerkit","lieux les plus proches",
		"n\u00e4chste orte","sedi piu vicina","pontos proximos","\u0431\u043b\u0438\u0436\u0430\u0439\u0448\u0438\u0435 \u043c\u0435\u0441\u0442\u043e\u043d\u0430\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u044f",
		"najblize lokacije","najblizje lokacije","los lugares mas cercanos","n\u00e4rmaste platser","\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07\u0e17\u0e35\u0e48\u0e43\u0e01\u0e25\u0e49\u0e17\u0e35\u0e48\u0e2a\u0e38\u0e14",
		"najblizsze lokalizacje"
	};
	/**
	 * Units are padded with spaces on both sides so they match only whole words;
	 * parsePointDescription uses the leading space to find where the number starts.
	 */
	public static final String[] KM_LITERALS = {
		" \u0643\u0645 ", " km ", " \u516c\u91cc ", " km ", " km ", " km ", " km ",
		" km ", " km ", " km ", " \u043a\u043c ", " km ", " km ", " km ", " km ",
		" \u0e01.\u0e21. ", " km "
	};
	public static final String[] MILES_LITERALS = {
		" \u0645\u064a\u0644 ", " mil ", " \u82f1\u91cc ", " milja ", " miles ", " mailia ", " miles ",
		" Meilen ", " miglie ", " milhas ", " \u043c\u0438\u043b\u044c ", " milja ",
		" milj ", " millas ", " miles ", " \u0e44\u0e21\u0e25\u0e4c ", " mi "
	};
	public static final String[] START_LITERALS = {
		" \u064a\u0628\u062f\u0623 "," bermula "," \u5f00\u59cb "," start ", " start ",
		" alku ", " commence ", " start ", " inizio ", " comeco ", " \u043d\u0430\u0447\u0430\u043b\u043e ", " start ",
		" start ", " iniciado ", " start ", " \u0e40\u0e23\u0e34\u0e48\u0e21\u0e15\u0e49\u0e19 ", " poczatek "
	};
	public static final String[] END_LITERALS = {
		" \u064a\u0646\u062a\u0647\u064a "," berakhir "," \u7ed3\u675f "," kraj "," end ",
		" loppu "," fin "," ende "," fine "," final "," \u043a\u043e\u043d\u0435\u0446 "," kraj "," konec "," terminado "," slut ",
		" \u0e2a\u0e34\u0e49\u0e19\u0e2a\u0e38\u0e14 ", " koniec "
	};
	/**
	 * The text after this literal, up to the next comma, becomes an at-point name.
	 */
	public static final String[] AT_LITERALS = {
		" \u0639\u0646\u062f "," pd "," \u5728 ", " na ", " at ",
		"  ", " \u00e0 ", " bei ", " all ", " em ", " \u0443 ",
		" na ", " pri ", " en ", " p\u00e5 ", " \u0e17\u0e35\u0e48 ", " na "
	};
	public static final String[] OF_LITERALS = {
		" \u0645\u0646 "," dr "," \u7684 ", " od ", " of ", "  ", " de ", " von ", " di ",
		" de ", " of ", " od ", " od ", " desde ", " fr\u00e5n ", " \u0e02\u0e2d\u0e07 ", " od "
	};

	// One row per compass direction (N, NE, E, ... NW), one column per language
	public static final String[][] COMPASS_DIR_NAME = {
	{"\u0634\u0645\u0627\u0644", "U", "\u5317", "S", "N","N","N","N","N","N",
		"\u0421\u0435\u0432", "S", "S", "N", "N", "\u0e17\u0e34\u0e28\u0e40\u0e2b\u0e19\u0e37\u0e2d","N"},
	{"\u0634\u0645\u0627\u0644 \u0634\u0631\u0642", "TL", "\u4e1c\u5317","SI","NE","NE","NE","NO","NE","NE",
		"\u0421\u0435\u0432-\u0412\u043e\u0441", "SI","SV","NE","N\u00d6","\u0e17\u0e34\u0e28\u0e15\u0e30\u0e27\u0e31\u0e19\u0e2d\u0e2d\u0e01\u0e40\u0e09\u0e35\u0e22\u0e07\u0e40\u0e2b\u0e19\u0e37\u0e2d","NE"},
	{"\u0634\u0631\u0642", "T", "\u4e1c", "I","E","E","E","O","E","L",
		"\u0412\u043e\u0441", "I","V","E","\u00d6","\u0e17\u0e34\u0e28\u0e15\u0e30\u0e27\u0e31\u0e19\u0e2d\u0e2d\u0e01","E"},
	{"\u062c\u0646\u0648\u0628 \u0634\u0631\u0642", "Tg", "\u4e1c\u5357", "JI","SE","SE","SE","SO","SE","SE",
		"\u042e\u0433-\u0412\u043e\u0441", "JI","JV","SE","S\u00d6","\u0e17\u0e34\u0e28\u0e15\u0e30\u0e27\u0e31\u0e19\u0e2d\u0e2d\u0e01\u0e40\u0e09\u0e35\u0e22\u0e07\u0e43\u0e15\u0e49","SE"},
	{"\u062c\u0646\u0648\u0628",  "S", "\u5357", "J","S","S","S","S","S","S",
		"\u042e\u0433", "J","J","S","S","\u0e17\u0e34\u0e28\u0e43\u0e15\u0e49","S"},
	{"\u062c\u0646\u0648\u0628 \u063a\u0631\u0628", "BD","\u897f\u5357", "JZ","SW","SW","SO","SW","SO","SO",
		"\u042e\u0433-\u0417\u0430\u043f", "JZ","JZ","SO","SV","\u0e17\u0e34\u0e28\u0e15\u0e30\u0e27\u0e31\u0e19\u0e15\u0e01\u0e40\u0e09\u0e35\u0e22\u0e07\u0e43\u0e15\u0e49","SW"},
	{"\u063a\u0631\u0628", "B", "\u897f", "Z","W","W","O","W","O","O",
		"\u0417\u0430\u043f", "Z","Z","O","V","\u0e17\u0e34\u0e28\u0e15\u0e30\u0e27\u0e31\u0e19\u0e15\u0e01","W"},
	{"\u0634\u0645\u0627\u0644 \u063a\u0631\u0628", "BL","\u897f\u5317", "SZ","NW","NW","NO","NW","NO","NO",
		"\u0421\u0435\u0432-\u0417\u0430\u043f", "SZ","SZ","NO","NV","\u0e17\u0e34\u0e28\u0e15\u0e30\u0e27\u0e31\u0e19\u0e15\u0e01\u0e40\u0e09\u0e35\u0e22\u0e07\u0e40\u0e2b\u0e19\u0e37\u0e2d","NW"}
	};


	protected String message;
	protected String vehicleName;

	protected Vector<Point> atPoints;
	protected Vector<Point> points;

	/**
	 * Read cursor shared by the parse methods: each one searches from it and moves it past what it
	 * consumed.
	 */
	protected int parsedIndex;
	protected int language;
	protected boolean metric;

	static final int KErrNotFound = -1;

	public boolean isMetric() { return metric; }

	/**
	 * Returns -1 when no literal matches; parseMessage given -1 treats the message as metric and
	 * collects no points.
	 */
	public static int getNearestPointLanguage(String message) {
		for(int i=0; i<NEARESTPOINT_LITERALS.length; i++)
			if(message.toLowerCase().indexOf(NEARESTPOINT_LITERALS[i]) != -1) return i;
		return -1;
	}

	private static boolean detectMetricSystem(String message, int language) {
		return message.indexOf(MILES_LITERALS[language]) == -1;
	}

	public void parseMessage(DalsalixSmsMessage sms) {
		parseMessage(sms, sms.getFindNearLanguage());
	}

	public void parseMessage(DalsalixSmsMessage sms, int language) {
		// parsedIndex must be reset before parseVehicleName, because that method may move it to
		// the colon, and every later search starts from there.
		parsedIndex=0;
		message = sms.content;
		vehicleName = parseVehicleName();
		atPoints = new Vector<Point>();
		points = new Vector<Point>();

		this.language = language;
		metric = language == -1 || detectMetricSystem(sms.content, language);

		// No language? No points
		if(this.language != -1) {
			String at;
			boolean firstAt=true;
			// Only the first at-point gets a true flag; the distance points always pass true.
			while((at = parseAtPointDescription())!=null) {
				atPoints.addElement(new Point(at, 0, metric, 0, firstAt, Point.ICON_MIDDLE));
				firstAt = false;
			}
			String desc;
			// Runs until no distance unit remains after parsedIndex; e.g. "2.5 km N of Oslo" gives
			// distance 2.5, direction 0 and name "Oslo".
			while((desc = parsePointDescription())!=null) {
				points.addElement(new Point(getPlaceName(desc),
						getDistance(desc), metric,
						getDirection(desc), true, Point.ICON_OTHER));
			}
		}
	}

	/**
	 * Looks only at distance points, not at-points, and returns 0 when there are none.
	 */
	public double getMaxAbsDist() {
		double val=0;
		Enumeration<Point> e = points.elements();
		while(e.hasMoreElements()) {
			Point p = e.nextElement();
			val = Math.max(Math.abs(p.getDistance()),val);
		}
		return val;
	}

	public String getVehicleName() {
		return vehicleName;
	}

	/**
	 * With no at-point, an unnamed middle point is added to atPoints itself, so it stays for later
	 * calls. The result holds the same Point objects, at-points first, each repositioned and with
	 * its overrides reset.
	 */
	public Vector<Point> getPoints(double zoomLevel, int centerX, int centerY) {
		Vector<Point> v = new Vector<Point>();
		Enumeration<Point> e;
		Point p;
		if(atPoints.size()==0)
			atPoints.addElement(new Point("",0,metric,0,true, Point.ICON_MIDDLE));
		e = atPoints.elements();
		while(e.hasMoreElements()) {
			p = e.nextElement();
			p.setCoords(zoomLevel, centerX, centerY);
			p.setFrameOverride(KErrNotFound);
			p.setFontColorOverride(KErrNotFound);
			v.addElement(p);
		}
		e = points.elements();
		while(e.hasMoreElements()) {
			p = e.nextElement();
			p.setCoords(zoomLevel,centerX,centerY);
			p.setFrameOverride(KErrNotFound);
			p.setFontColorOverride(KErrNotFound);
			v.addElement(p);
		}
		return v;
	}

	/**
	 * Returns the text before the first colon, so "Truck1: ..." gives "Truck1" and parsedIndex 6.
	 * Without a colon the name is "Dalsalix" and parsing starts at 0.
	 */
	protected String parseVehicleName() {
		int p = message.indexOf(':');
		String s;
		if(p!=-1) {
			parsedIndex = p;
			s = message.substring(0,p);
		} else
			s = "Dalsalix";
		return s;
	}
	protected String getDistanceLiteral() {
		return metric ? KM_LITERALS[language] : MILES_LITERALS[language];
	}

	protected String parseAtPointDescription() {
		String s = null;
		// The unit is searched from 0 rather than from parsedIndex, so an at-clause is accepted
		// only before the first distance entry.
		int pKm = message.indexOf(getDistanceLiteral(), 0);
		int pAt = message.indexOf(AT_LITERALS[language],parsedIndex);
		if( (pAt!=-1) && ((pAt<pKm) || (pKm==-1))) {
			int pComma = message.indexOf(',',pAt);
			// Without a following comma, nothing is returned and the at-point loop ends, but the
			// cursor still moves to the at literal.
			if(pComma!=-1) {
				parsedIndex = pComma;
				s = message.substring(pAt+AT_LITERALS[language].length(),pComma);
			} else parsedIndex = pAt;
		}
		return s;
	}
	String parsePointDescription() {
		int p = message.indexOf(getDistanceLiteral(),parsedIndex);
		String s;
		if(p != KErrNotFound) {
			// Steps back to the space before the number; e.g. in ", 2.5 km N" the entry starts at
			// "2.5" and runs to the next comma or to the end of the message.
			p=message.lastIndexOf(' ',p-1)+1;
			int q = message.indexOf(",",p);
			if(q==-1) q = message.length();
			parsedIndex = q;
			s = message.substring(p, q);
		} else s = null;
		return s;
	}

	int nthSpace(String s, int n) {
		int pos = 0;
		// Returns the index of the n-th space, counting from index 1 onward, or -1 if there are
		// fewer than n spaces.
		for(int i=0; (i<n) && (pos != -1); i++)
			pos = s.indexOf(' ',pos+1);
		return pos;
	}
	double getDistance(String s) {
		double d = 0;
		try {
			// Parse failures, including a missing space that gives substring an end of -1, are
			// caught and leave the distance at 0.
			int p = nthSpace(s,1);
			d = Double.parseDouble(s.substring(0, p));
		} catch(Exception e) { e.printStackTrace(); }
		return d;
	}
	String getPlaceName(String s) {
		String sRet;
		int p = s.indexOf(OF_LITERALS[language],0);
		if(p!=KErrNotFound)
			sRet = s.substring(p+OF_LITERALS[language].length());
		else sRet = s;
		return sRet;
	}

	int getDirection(String s) {
		int d = 0;
		try {
			// Takes the word between the second and third spaces: for "2.5 km NE of Oslo" that is
			// "NE", which gives 45. On any exception the result stays 0, the north value.
			int from = nthSpace(s, 2)+1;
			int p = nthSpace(s, 3);
			d = convertDirection(s.substring(from,p),language);
		} catch(Exception e) { e.printStackTrace(); }
		return d;
	}

	/**
	 * Rows are 45 degrees apart, starting at north; a name that matches no row in that language's
	 * column gives Integer.MAX_VALUE.
	 */
	public static int convertDirection(String aDirection, int language) {
	    for(int i=0; i< COMPASS_DIR_NAME.length; i++) {
	        if(aDirection.equals(COMPASS_DIR_NAME[i][language]))
	            return i*45;
	    }
	    return Integer.MAX_VALUE;
	}
}
