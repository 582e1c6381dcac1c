/*
 * Checks how ParserHelper reads the city list and line XML, and how StoreHelper chooses between
 * files written to internal storage and the files shipped with the app. The builders cities, line
 * and stop put together small XML strings. The tests either parse these strings directly or write
 * them into internal storage. The storage test depends on the order of its steps: it writes
 * beijing.xml first, then mrt.xml at version 0, then at version 1, and reads through the same
 * StoreHelper after each write.
 */
package com.dorvevik.mrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvevik.mrt.lib.MRTInfo;
import com.dorvevik.mrt.lib.MRTLine;
import com.dorvevik.mrt.xml.ParserHelper;
import com.dorvevik.mrt.xml.StoreHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The rules under every job: parsing the data files and choosing between stored and shipped files. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

	/**
	 * Builds a list with one city whose data file is cityId plus ".xml". For example, cities(3,
	 * "c1") gives version 3 and city c1 with file c1.xml, first name F and second name S.
	 */
	static String cities(int version, String cityId) {
		return "<mrt><xmlVersion>" + version + "</xmlVersion><city><id>" + cityId + "</id>"
				+ "<firstName>F</firstName><secondName>S</secondName><isSupportNearBy>1</isSupportNearBy>"
				+ "<mrtXmlFile>" + cityId + ".xml</mrtXmlFile><bound>1,2,3,4</bound></city></mrt>";
	}

	/**
	 * The stops text is pasted in unchanged, so passing an empty string gives a line with no
	 * stops.
	 */
	static String line(String lineId, String stops) {
		return "<lines><line><id>" + lineId + "</id><firstName>L</firstName><secondName>Line</secondName>"
				+ "<points><point>1,2,0</point></points>" + stops + "</line></lines>";
	}

	/**
	 * The point text is not checked here, so a test can pass one that cannot be parsed. Every stop
	 * gets the exchanges x1 and x2.
	 */
	static String stop(String id, String point) {
		return "<stop><id>" + id + "</id><firstName>A</firstName><point>" + point + "</point>"
				+ "<exchanges>x1,x2</exchanges></stop>";
	}

	@Test
	public void citiesAreParsedAndATruncatedFileIsInvalid() {
		MRTInfo info = ParserHelper.parseCities(cities(3, "c1"));
		assertTrue(info.isValid());
		assertEquals(3, info.getXmlVersion());
		assertEquals("c1.xml", info.getMrtCities().get("c1").getMrtXmlFile());
		// The english display name puts the second name first and the first name in brackets, so S
		// and F give "S(F)".
		assertEquals(Arrays.asList("S(F)"), info.getCityDisplayNames("english"));
		// text split around an entity is kept whole
		assertEquals(Arrays.asList("S(F & G)"), ParserHelper.parseCities(
				cities(3, "c1").replace(">F<", ">F &amp; G<")).getCityDisplayNames("english"));

		// A document cut off inside an open city element is expected to give an MRTInfo that
		// reports itself invalid, not an exception.
		assertFalse(ParserHelper.parseCities("<mrt><xmlVersion>3</xmlVersion><city>").isValid());
	}

	@Test
	public void linesKeepTheirStopsAndExchangesAndDropABadStop() {
		// The middle stop's point cannot be parsed, so only that stop is expected to be dropped,
		// leaving s1 and s2.
		List<MRTLine> lines = ParserHelper.parseLines(line("l1",
				stop("s1", "1.5,2.5").replace(">A<", ">A &amp; B<") + stop("bad", "not a point") + stop("s2", "3,4")));
		MRTLine line = lines.get(0);
		assertEquals(2, line.getStops().size());
		assertEquals(Arrays.asList("x1", "x2"), line.findStop("s2").getExchangeLines());
		// The point "1.5,2.5" gives a longitude of 2.5, so the second number is the longitude.
		assertEquals(2.5, line.findStop("s1").getPoint().getLng(), 0);
		// This compares object identity: each parsed stop must point back to the same MRTLine that
		// holds it.
		assertTrue(line.findStop("s1").getLine() == line);
		assertEquals("A & B", line.findStop("s1").getFirstName());
		assertNull(line.findStop("bad"));
	}

	@Test
	public void storedDataIsUsedOnlyFromTheAppsVersionOn() {
		Context context = RuntimeEnvironment.getApplication();
		StoreHelper.InternalFileStorage storage = new StoreHelper.InternalFileStorage(context);
		storage.writeToInternalFileStorage("beijing.xml", line("stored", "").getBytes());

		storage.writeToInternalFileStorage("mrt.xml", cities(0, "old").getBytes());
		StoreHelper store = new StoreHelper(context);
		// A stored mrt.xml at version 0 is ignored. The five shipped cities are used, and the
		// shipped beijing.xml (first line bj1) is read instead of the stored one.
		assertEquals(5, store.getMRTInfo().getMrtCities().size());
		assertEquals("bj1", store.getMRTLine("beijing.xml").get(0).getLineId());

		storage.writeToInternalFileStorage("mrt.xml", cities(1, "new").getBytes());
		// At version 1 the stored list replaces the shipped one. Only city "new" is known, the
		// stored beijing.xml is read, and shanghai.xml, which was never stored, still comes from
		// the shipped files.
		assertEquals("[new]", store.getMRTInfo().getMrtCities().keySet().toString());
		assertEquals("stored", store.getMRTLine("beijing.xml").get(0).getLineId());
		assertEquals("sh1", store.getMRTLine("shanghai.xml").get(0).getLineId());
	}
}
