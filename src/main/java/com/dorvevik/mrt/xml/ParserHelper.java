/*
 * Turns XML text into app objects with SAX: parseCities yields an MRTInfo holding a map of cities
 * keyed by id, and parseLines yields a list of lines, each carrying its stops. Both build a
 * namespace-aware reader, switch off external entities and stream the string through a handler.
 * The handler collects each element's text in fields and assembles an object when the matching
 * closing tag arrives. Parse errors are swallowed: parseCities still returns its MRTInfo, which is
 * marked valid only once the closing mrt tag is handled, while parseLines returns null.
 */
package com.dorvevik.mrt.xml;

import com.dorvevik.mrt.lib.MRTCity;
import com.dorvevik.mrt.lib.MRTInfo;
import com.dorvevik.mrt.lib.MRTLine;
import com.dorvevik.mrt.lib.MRTStop;
import com.dorvevik.mrt.lib.MapBound;
import com.dorvevik.mrt.lib.MapLatLng;
import com.dorvevik.mrt.lib.MapPoint;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ParserHelper helps to:
 *      1. validate & parse & return the cities Information
 *      2. validate & parse & return the line & stops information of a XML file
 */

public class ParserHelper {
    private static final String TAG = "xml";

    /**
     * Keeps the reader from resolving external entities and DTDs
     * @param reader
     */
    private static void disableExternalEntities(XMLReader reader) {
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            // Each feature is set on its own, so a parser that rejects one still gets the others
            // switched off.
            try {
                reader.setFeature(feature, false);
            } catch (Exception e) {
                /* Feature not supported by this parser */
            }
        }
    }

    /**
     * To validate & parse the xml content to communities information
     * @param xmlContent, the XML content of the cities
     * @return mrt, MRTInfo Class contain all info cities info and update
     *              valid flag
     */
    public static MRTInfo parseCities (String xmlContent) {
        CityContentHandler cityHandler = new CityContentHandler();

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // the handlers match on localName, which only a namespace aware parser reports
        factory.setNamespaceAware(true);

        XMLReader reader = null;
        try {
            SAXParser parser = factory.newSAXParser();
            reader = parser.getXMLReader();
        } catch (Exception ex) {
            /* Do Nothing */
        }

        reader.setContentHandler(cityHandler);
        // Features affect the parse that follows, so this has to happen before reader.parse.
        disableExternalEntities(reader);
        InputSource inputSource = new InputSource(new StringReader(xmlContent));

        try {
            // If parsing stops early, getMrtInfo returns whatever was gathered; setValid(true)
            // runs only at the mrt end tag, so a failure before it leaves the flag as MRTInfo
            // starts.
            reader.parse(inputSource);
        } catch (Exception e) {
            /* Do Nothing */
        }

        return cityHandler.getMrtInfo();
    }

    /**
     * To validate & parse the XML content to the mrtLines associate to a city
     * @param xmlContent
     * @return MRTLine
     */
    public static List<MRTLine> parseLines (String xmlContent) {
        List<MRTLine> lines = null;
        LineContentHandler lineHandler = new LineContentHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = null;

        try {
            SAXParser parser = factory.newSAXParser();
            reader = parser.getXMLReader();
        } catch (Exception e) {
            return lines;
        }

        reader.setContentHandler(lineHandler);
        disableExternalEntities(reader);
        InputSource inputSource = new InputSource(new StringReader(xmlContent));

        try {
            reader.parse(inputSource);
        } catch (Exception e) {
            // Lines collected before the error are discarded and the caller gets null.
            return lines;
        }

        lines = lineHandler.getLines();

        return lines;
    }


    /**
     * Keeps the text of id, firstName, secondName, isSupportNearBy, mrtXmlFile, bound and
     * xmlVersion in fields, builds an MRTCity at each city end tag and hands the map to mrtInfo at
     * the mrt end tag. Fields are not cleared between cities, so an element missing from one city
     * keeps the previous city's value.
     */
    private static class CityContentHandler extends DefaultHandler {
        private String id, firstName, secondName, isSupportNearBy,
                mrtXmlFile, bound, tagName, xmlVersion;
        /** The text of the current element so far: a parser may hand it over in several calls. */
        private StringBuilder elementText;
        private boolean currentElement;
        private Map<String, MRTCity> cities;
        private MRTInfo mrtInfo;

        public MRTInfo getMrtInfo() {
            return mrtInfo;
        }

        public CityContentHandler() {
            super();
            currentElement = false;
            cities = new HashMap<>();
            mrtInfo = new MRTInfo();
            // Used when no xmlVersion element appears, so such a document parses with version 0.
            xmlVersion = "0";
        }
        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {

            // currentElement turns false at every end tag, so whitespace after a closing tag is
            // ignored. Text right after an opening tag such as city falls under that tag's name,
            // matches no field and is dropped.
            if (currentElement) {
                // Each call stores the full text so far: a value delivered as "Cen" then "tral"
                // ends as "Central".
                String value = elementText.append(ch, start, length).toString();
                if (tagName.equals("id")) {
                    id = value;
                } else if (tagName.equals("firstName")) {
                    firstName = value;
                } else if (tagName.equals("secondName")) {
                    secondName = value;
                } else if (tagName.equals("isSupportNearBy")) {
                    isSupportNearBy = value;
                } else if (tagName.equals("mrtXmlFile")) {
                    mrtXmlFile = value;
                } else if (tagName.equals("bound")) {
                    bound = value;
                } else if (tagName.equals("xmlVersion")) {
                    xmlVersion = value;
                }

            }
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void endElement(String uri, String localName,
                               String qName) throws SAXException {
            // Cleared first so that text following this end tag is not credited to the element.
            currentElement = false;
            if (localName.equals("city")) {
                MRTCity city = new MRTCity();
                city.setId(id);
                city.setFirstName(firstName);
                city.setSecondName(secondName);
                // Any non-zero integer means true. A non-numeric or missing value throws here, and
                // parseCities then gives an invalid result.
                city.setSupportNearBy(Integer.parseInt(isSupportNearBy.trim()) != 0);
                city.setBound(MapBound.getBoundFromString(bound));
                city.setMrtXmlFile(mrtXmlFile);
                // A later city with the same id replaces the earlier one in the map.
                cities.put(city.getId(), city);
            }
            if (localName.equals("mrt")) {
                mrtInfo.setMrtCities(cities);
                // A non-numeric xmlVersion throws here, before setValid, so the result stays
                // invalid.
                mrtInfo.setXmlVersion(Integer.parseInt(xmlVersion));
                mrtInfo.setValid(true);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        @Override
        public void startElement(String uri, String localName,
                                 String qName, Attributes atts) throws SAXException {
            // With namespace awareness on, localName has no prefix, so a tag written as m:city
            // still matches city.
            tagName = localName;
            currentElement = true;
            // Fresh for each element so its text starts empty.
            elementText = new StringBuilder();
        }
    }

    /**
     * Builds an MRTLine from each line element and an MRTStop from each stop element nested in it.
     * Because characters checks inStop before inLine, an id or firstName inside a stop goes to the
     * stop's fields and never overwrites the line's. Stops gather in stops until the line closes
     * and are then attached to that line.
     */
    private static class LineContentHandler extends DefaultHandler {
        private String lineId, lineFirstName, lineSecondName, tagName,
                stopId, stopFirstName, stopSecondName, stopPoint, stopImage;
        private StringBuilder stopSecondOpenTime, stopFirstOpenTime,
                stopSecondBusInfo, stopFirstBusInfo;
        /** The text of the current element so far: a parser may hand it over in several calls. */
        private StringBuilder elementText;
        private boolean currentElement;
        private List<MRTLine> lines;
        private List<MRTStop> stops;
        private List<String> points, exchangeLines;
        boolean inLine = false;
        boolean inStop = false;


        public List<MRTLine> getLines(){
            return lines;
        }

        public LineContentHandler() {
            super();
            currentElement = false;
            lines = new ArrayList<>();
            stops = new ArrayList<>();
            points = new ArrayList<>();
            exchangeLines = new ArrayList<>();
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            if (currentElement) {
                // Only this chunk, whereas text below is the element's whole text so far.
                String value = new String(ch, start, length);
                // The names, ids, point and image take the element's whole text.
                String text = elementText.append(value).toString();
                if(inStop) {
                    if (tagName.equals("id")) {
                        stopId = text;
                    } else if (tagName.equals("firstName")) {
                        stopFirstName = text;
                    } else if (tagName.equals("secondName")) {
                        stopSecondName = text;
                    } else if (tagName.equals("firstOpenTime")) {
                        // Open times and bus info append each chunk to their own builder, which
                        // gives the same full text as elementText.
                        stopFirstOpenTime.append(value);
                    } else if (tagName.equals("secondOpenTime")){
                        stopSecondOpenTime.append(value);
                    } else if (tagName.equals("firstBusInfo")){
                        stopFirstBusInfo.append(value);
                    } else if (tagName.equals("secondBusInfo")){
                        stopSecondBusInfo.append(value);
                    } else if (tagName.equals("point")){
                        stopPoint = text;
                    } else if (tagName.equals("stopImage")) {
                        stopImage = text;
                    } else if (tagName.equals("exchanges")) {
                        // Each chunk is split on commas and every piece is added: "A,B" gives two
                        // entries, "A,,B" gives three with an empty middle one, and split drops
                        // trailing empty pieces.
                        String[] tempLines = value.split(",");
                        for(String temp : tempLines) {
                            exchangeLines.add(temp);
                        }
                    }
                } else if (inLine){
                    if (tagName.equals("id")) {
                        lineId = text;
                    } else if (tagName.equals("firstName")) {
                        lineFirstName = text;
                    } else if (tagName.equals("secondName")) {
                        lineSecondName = text;
                    } else if (tagName.equals("point")){
                        // Each point chunk of the line becomes one entry in points, which are
                        // turned into map points when the line closes.
                        points.add(value);
                    }
                }

            }
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void endElement(String uri, String localName,
                               String qName) throws SAXException {
            currentElement = false;
            if (localName.equals("stop")) {
                // Any exception while building the stop, such as from getMapLatLngFromString on an
                // unreadable point, drops just this stop and parsing goes on.
                try{
                    inStop = false;
                    MRTStop stop = new MRTStop();
                    stop.setId(stopId);
                    stop.setFirstName(stopFirstName);
                    stop.setSecondName(stopSecondName);
                    stop.setFirstOpenTime(stopFirstOpenTime.toString());
                    stop.setSecondOpenTime(stopSecondOpenTime.toString());
                    stop.setFirstBusInfo(stopFirstBusInfo.toString());
                    stop.setSecondBusInfo(stopSecondBusInfo.toString());
                    stop.setPoint(MapLatLng.getMapLatLngFromString(stopPoint));
                    stop.setStopImage(stopImage);
                    // startElement gives each stop a new exchangeLines list, so later stops never
                    // append to this one.
                    stop.setExchangeLines(exchangeLines);
                    stops.add(stop);
                }catch (Exception e){
                    /* Do Nothing */
                }
            }
            if (localName.equals("line")) {
                inLine = false;
                MRTLine mrtLine = new MRTLine();
                mrtLine.setLineId(lineId);
                mrtLine.setFirstName(lineFirstName);
                mrtLine.setSecondName(lineSecondName);
                mrtLine.setLatlngPoints(MapPoint.getMapPointsFromList(points));
                // Each stop gets a reference to its line before the stop list is copied into the
                // line.
                for (MRTStop stop : stops) {
                    stop.setLine(mrtLine);
                }
                mrtLine.setStops(new ArrayList<>(stops));
                // startElement creates fresh lists at the next line tag, so no stop or point
                // carries over into another line.
                stops = null;
                points = null;

                lines.add(mrtLine);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        @Override
        public void startElement(String uri, String localName,
                                 String qName, Attributes atts) throws SAXException {
            currentElement = true;
            tagName = localName;
            elementText = new StringBuilder();
            if (tagName.equals("line")) {
                inLine = true;
                // Each line starts with empty points and stops.
                points = new ArrayList<>();
                stops = new ArrayList<>();
            }

            if (tagName.equals("stop")) {
                inStop = true;
                exchangeLines = new ArrayList<>();
                // Stop fields are reset here, so a stop lacking an element gets an empty value
                // rather than the previous stop's.
                stopId = "";
                stopFirstName = "";
                stopSecondName = "";
                stopFirstOpenTime = new StringBuilder();
                stopSecondOpenTime = new StringBuilder();
                stopFirstBusInfo = new StringBuilder();
                stopSecondBusInfo = new StringBuilder();
                stopPoint = "";
                stopImage = "";
            }
        }
    }

}
