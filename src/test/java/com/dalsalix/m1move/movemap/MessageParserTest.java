package com.dalsalix.m1move.movemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalsalix.m1move.sms.DalsalixSmsMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {

	private static MessageParser parse(String content) {
		DalsalixSmsMessage sms = new DalsalixSmsMessage();
		sms.content = content;
		MessageParser parser = new MessageParser();
		parser.parseMessage(sms);
		return parser;
	}

	@Test
	public void readsLanguageUnitDirectionsAndAtParts() {
		// no known language: no points, and no exception
		MessageParser p = parse("Car: 2 km N of Park ");
		assertEquals(0, p.points.size() + p.atPoints.size());

		// km; with no colon the vehicle is "Dalsalix"
		p = parse("nearest locations 1.5 km NW of H ");
		assertEquals("Dalsalix", p.getVehicleName());
		assertTrue(p.isMetric());
		assertEquals(315, p.points.get(0).getDirection());
		assertEquals("H ", p.points.get(0).getPlainLabel());
		assertEquals(1.5, p.getMaxAbsDist(), 0);

		// miles; "at" parts before the first distance: only the first is drawn, all at the centre
		p = parse("Car: Nearest Locations at Elm Road, at Gate 2, 12 miles S of Lake View ");
		assertFalse(p.isMetric());
		assertEquals("Car", p.getVehicleName());
		assertEquals("Elm Road", p.atPoints.get(0).getPlainLabel());
		assertTrue(p.atPoints.get(0).drawPoint);
		assertFalse(p.atPoints.get(1).drawPoint);
		assertEquals(0, p.atPoints.get(1).getDistance(), 0);
		assertEquals(12, p.points.get(0).getDistance(), 0);
		assertEquals(180, p.points.get(0).getDirection());
		assertEquals("Lake View ", p.points.get(0).getPlainLabel());

		// an "at" part with no comma after it is dropped
		assertEquals(0, parse("Van: nearest locations at Depot ").atPoints.size());

		// other languages use their own words
		p = parse("Auto: n\u00e4chste Orte bei Bahnhof, 2 km NO von Dom ");
		assertEquals("Bahnhof", p.atPoints.get(0).getPlainLabel());
		assertEquals(45, p.points.get(0).getDirection());
		assertEquals("Dom ", p.points.get(0).getPlainLabel());
		assertEquals(270, parse("Car: \u6700\u8fd1\u4f4d\u7f6e 3 \u516c\u91cc \u897f \u7684 \u516c\u56ed ").points.get(0).getDirection());
	}
}
