/*
 * Checks map behaviour in a started MainActivity: the own marker, and the camera fitting both me
 * and a dog whose position arrives by SMS. It also checks that the camera bearing follows the
 * compass, and that PolyBoundsFactory's inside-or-outside test marks each tested point.
 */
package cz.rennetro.android.anita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.Arrays;

import org.junit.Test;

public class MapJobTest extends AppTest {

    @Test
    public void mapShowsMeAndTheDogFitsTheCameraAndFollowsTheCompass() {
        start();
        addDog("Rex", "+420600111222");
        receiveSms("+420600111222", "Rex is http://maps.google.com/maps?q=GEODOG@50.02,14.02&z=13");
        // the first fix alone shows me and fits the camera
        gpsFix(50.0, 14.0);
        assertEquals(new LatLng(50.0, 14.0), MainActivity.currentPositionMarker.getPosition());

        waitFor(() -> activity.areBoundsFinished());
        LatLng target = MainActivity.getMap().getCameraPosition().target;
        // The camera centres between me at 50.0, 14.0 and the dog at 50.02, 14.02, which is 50.01,
        // 14.01.
        assertEquals(50.01, target.latitude, 1e-9);
        assertEquals(14.01, target.longitude, 1e-9);

        activity.findViewById(R.id.itemTwo).performClick();
        // With the auto compass on, a heading of 90 is taken up after the next fix, and the camera
        // turns to bearing 90.
        MainActivity.compass = 90;
        gpsFix(50.001, 14.0);
        waitFor(() -> MainActivity.getMap().getCameraPosition().bearing == 90);
    }

    @Test
    public void polygonTestTellsInsideFromOutsideAndMarksThePosition() {
        start();
        GoogleMap map = MainActivity.getMap();
        PolygonOptions triangle = new PolygonOptions();
        triangle.getPoints().addAll(Arrays.asList(new LatLng(49, 13), new LatLng(49, 15), new LatLng(51, 14)));
        PolyBoundsFactory pbf = new PolyBoundsFactory();

        // Along the triangle's left edge, from 49,13 to 51,14, the longitude is 13.25 at latitude
        // 49.5 and 13.9 at latitude 50.8. So 49.5, 13.9 lies inside and gets a green circle, while
        // 50.8, 13.2 lies outside and gets a red one.
        assertTrue(pbf.testPosInIntersection(map, new LatLng(49.5, 13.9), triangle));
        assertEquals(0xFF007700, circleAt(map, new LatLng(49.5, 13.9)).getStrokeColor());
        assertFalse(pbf.testPosInIntersection(map, new LatLng(50.8, 13.2), triangle));
        assertEquals(0xFFFF0000, circleAt(map, new LatLng(50.8, 13.2)).getStrokeColor());
        // A point north of the apex at latitude 51 is outside, and a null polygon gives false.
        assertFalse(pbf.testPosInIntersection(map, new LatLng(52, 14), triangle));
        assertFalse(pbf.testPosInIntersection(map, new LatLng(50, 14), null));
    }

    /**
     * Fails the test when no circle on the map has exactly this centre.
     */
    static Circle circleAt(GoogleMap map, LatLng at) {
        for (Object shape : map.getShapes()) {
            if (shape instanceof Circle && ((Circle) shape).getCenter().equals(at)) {
                return (Circle) shape;
            }
        }
        throw new AssertionError("no circle at " + at);
    }
}
