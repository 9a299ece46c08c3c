/*
 * Stand-in for android-maps-utils' KmlLayer. The app calls addLayerToMap(LatLng), which no served
 * release has; parsing and drawing are handed on to the served 0.4.4 KmlParser and KmlRenderer of
 * this package.
 */
package com.google.maps.android.kml;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A KML document on a GoogleMap.
 */
public class KmlLayer {

    private final GoogleMap map;
    private final KmlParser parser;
    private final KmlRenderer renderer;

    public KmlLayer(GoogleMap map, InputStream stream, Context context)
            throws XmlPullParserException, IOException {
        this.map = map;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xmlParser = factory.newPullParser();
        xmlParser.setInput(stream, null);
        parser = new KmlParser(xmlParser);
        parser.parseKml();
        renderer = new KmlRenderer(map, context);
        renderer.storeKmlData(parser.getStyles(), parser.getStyleMaps(), parser.getPlacemarks(),
                parser.getContainers(), parser.getGroundOverlays());
    }

    /**
     * Draws the whole layer when lastPosition is null; otherwise draws each route line only up to
     * its point nearest lastPosition.
     */
    public void addLayerToMap(LatLng lastPosition) {
        if (lastPosition == null) {
            renderer.addLayerToMap();
            return;
        }
        drawRoutesUpTo(parser.getPlacemarks(), lastPosition);
        for (KmlContainer container : parser.getContainers()) {
            drawRoutesUpTo(container.getPlacemarksHashMap(), lastPosition);
        }
    }

    private void drawRoutesUpTo(Map<KmlPlacemark, Object> placemarks, LatLng lastPosition) {
        for (KmlPlacemark placemark : placemarks.keySet()) {
            if (!(placemark.getGeometry() instanceof KmlLineString)) {
                continue;
            }
            List<LatLng> points = ((KmlLineString) placemark.getGeometry()).getGeometryObject();
            int nearest = 0;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < points.size(); i++) {
                double dLat = points.get(i).latitude - lastPosition.latitude;
                double dLng = points.get(i).longitude - lastPosition.longitude;
                double distance = dLat * dLat + dLng * dLng;
                if (distance < best) {
                    best = distance;
                    nearest = i;
                }
            }
            // The line gets default PolylineOptions, so its KML style is not applied, unlike the
            // library's KmlRenderer, which styles the lines it draws; points after the one nearest
            // lastPosition are left out.
            map.addPolyline(new PolylineOptions().addAll(points.subList(0, nearest + 1)));
        }
    }
}
