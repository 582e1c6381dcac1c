package com.dorvevik.mrt.lib;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A city of mrt.xml: its names, its area and the file that holds its lines
 */
public class MRTCity {

	private String id;
	private String firstName;
	private String secondName;
	private boolean supportNearBy;
	private MapBound bound;

	/**
	 * the data file of the city's lines
	 */
	private String mrtXmlFile;

	/**
	 * loaded from mrtXmlFile on demand, empty until then
	 */
	private List<MRTLine> lines = new ArrayList<MRTLine>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setSecondName(String secondName) {
		this.secondName = secondName;
	}

	/**
	 * Same rule as MRTStop.getDisplayName(String)
	 */
	public String getDisplayName(String displayMode) {
		return MRTUtils.getDisplayName(displayMode, firstName, secondName);
	}

	public void setSupportNearBy(boolean supportNearBy) {
		this.supportNearBy = supportNearBy;
	}

	public void setBound(MapBound bound) {
		this.bound = bound;
	}

	public String getMrtXmlFile() {
		return mrtXmlFile;
	}

	public void setMrtXmlFile(String mrtXmlFile) {
		this.mrtXmlFile = mrtXmlFile;
	}

	public List<MRTLine> getLines() {
		return lines;
	}

	public void setLines(List<MRTLine> lines) {
		this.lines = lines;
	}

	/**
	 * @return the line with this id, or null
	 */
	public MRTLine findLine(String lineId) {
		for (MRTLine line : lines) {
			if (line.getLineId().equals(lineId)) {
				return line;
			}
		}
		return null;
	}

	/**
	 * @return a new list of the stops, on every line, whose first or second name holds the
	 *         text, ignoring case
	 */
	public List<MRTStop> searchStops(String text) {
		List<MRTStop> result = new ArrayList<MRTStop>();
		String search = text.toLowerCase(Locale.ROOT);
		for (MRTLine line : lines) {
			for (MRTStop stop : line.getStops()) {
				if (holds(stop.getFirstName(), search) || holds(stop.getSecondName(), search)) {
					result.add(stop);
				}
			}
		}
		return result;
	}

	private static boolean holds(String name, String search) {
		return name != null && name.toLowerCase(Locale.ROOT).contains(search);
	}

	/**
	 * Sets each stop's distance to the location in metres and returns at most maxStops stops
	 * within maxDistance metres, nearest first.
	 */
	public List<MRTStop> findNearByStops(Location location, int maxStops, int maxDistance) {
		List<MRTStop> result = new ArrayList<MRTStop>();
		float[] distance = new float[1];
		for (MRTLine line : lines) {
			for (MRTStop stop : line.getStops()) {
				Location.distanceBetween(location.getLatitude(), location.getLongitude(),
						stop.getPoint().getLat(), stop.getPoint().getLng(), distance);
				stop.setDistance(distance[0]);
				if (distance[0] <= maxDistance) {
					result.add(stop);
				}
			}
		}
		Collections.sort(result, new Comparator<MRTStop>() {
			public int compare(MRTStop a, MRTStop b) {
				return Double.compare(a.getDistance(), b.getDistance());
			}
		});
		return result.size() > maxStops ? new ArrayList<MRTStop>(result.subList(0, maxStops))
				: result;
	}
}
