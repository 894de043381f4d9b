/*
 * Tests whether a map position lies inside a polygon and marks the position on the map with a
 * small circle, green when inside and red otherwise. A bounding-box check rejects far positions
 * first. For the rest, it counts the polygon edges that straddle the direction due north of the
 * position, judged by the bearings to each edge's two ends; an odd count means inside. The static
 * circle list holds markers from earlier calls, which are removed before each new test.
 */
package cz.rennetro.android.anita;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class PolyBoundsFactory {

	static Polyline pl;
	static List<Polyline> lines;
	static List<Circle> circles = new ArrayList<Circle>();

	public boolean testPosInIntersection(GoogleMap map, LatLng pos,
			PolygonOptions polygon) {
		CircleOptions co = new CircleOptions();
		co.strokeColor(0xFFFF7F00);
		co.strokeWidth(4f);
		co.radius(4);

		boolean intersection = false;

		// A null argument makes the result false and skips both tests. The circle is still drawn
		// when only the polygon is missing.
		if ((map == null) || (pos == null) || (polygon == null)) {
			intersection = false;
		} else {
			intersection = true;
		}

		// quick rejection: position outside the polygon's bounding box
		if (intersection) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (LatLng ll : polygon.getPoints()) {
				builder.include(ll);
			}
			LatLngBounds bounds = builder.build();
			if (!bounds.contains(pos)) {
				intersection = false;
			}
		}

		// count polygon edges crossed by the ray pointing north from the position
		if (intersection) {
			intersection = false;
			int intersections = 0;

			if (lines == null) {
				lines = new ArrayList<Polyline>();
			}
			for (Circle circle : circles) {
				circle.remove();
			}
			circles.clear();
			for (Polyline polyline : lines) {
				polyline.remove();
			}

			List<LatLng> polyPoints = polygon.getPoints();
			int polyPointSize = polyPoints.size();

			if (pl != null) {
				pl.remove();
			}

			Location lp = new Location("TEST");
			Location l1 = new Location("TEST");
			Location l2 = new Location("TEST");
			lp.setLatitude(pos.latitude);
			lp.setLongitude(pos.longitude);

			Log.d("LOG", "loop:");

			for (int i = 0; i < polyPointSize; i++) {
				boolean intersect = false;

				// j wraps to 0 on the last vertex, so the closing edge from the last point back to
				// the first is tested too.
				int j = (i + 1) % polyPointSize;
				LatLng ll1 = polyPoints.get(i);
				LatLng ll2 = polyPoints.get(j);
				l1.setLatitude(ll1.latitude);
				l1.setLongitude(ll1.longitude);
				l2.setLatitude(ll2.latitude);
				l2.setLongitude(ll2.longitude);
				// bearingTo gives degrees from -180 to 180, with 0 meaning due north of lp.
				double b1 = lp.bearingTo(l1);
				double b2 = lp.bearingTo(l2);
				double bm = Math.abs(b1) + Math.abs(b2);

				// An edge crosses the north ray when its end bearings lie on opposite sides of
				// north and their absolute values sum to at most 180; a larger sum means the edge
				// passes south of the position. Example: -30 and 40 sum to 70 and count, while
				// -150 and 160 sum to 310 and do not.
				if (bm > 180) {
					intersect = false;
				} else if ((b1 == 0) || (b2 == 0)) {
					intersect = true;
				} else if ((b1 < 0) && (b2 > 0)) {
					intersect = true;
				} else if ((b1 > 0) && (b2 < 0)) {
					intersect = true;
				} else {
					intersect = false;
				}

				if (intersect) {
					intersections++;
				}

				Log.d("LOG", "bearing: " + i + "/" + j + "   " + b1 + " " + b2
						+ " :: " + bm + " :: " + intersect + " " + intersections);

			}

			// Even-odd rule: an odd number of crossings means the position is inside.
			if (intersections % 2 == 1) {
				intersection = true;
			} else {
				intersection = false;
			}

		}

		// This replaces the stroke color set at the start, so the circle shows the final result.
		if (intersection) {
			co.strokeColor(0xFF007700);
		} else {
			co.strokeColor(0xFFFF0000);
		}
		co.strokeWidth(2f);
		co.radius(4);

		if ((map != null) && (pos != null)) {
			co.center(pos);
			circles.add(map.addCircle(co));
		}

		return intersection;
	}

}
