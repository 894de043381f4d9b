package cz.rennetro.android.anita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import cz.rennetro.android.anita.data.Dog;

import org.junit.Test;

public class SmsJobTest extends AppTest {

    @Test
    public void collarSmsMovesTheDogAndIsForwardedToTheSlaves() throws Exception {
        start();
        gpsFix(50.0, 14.0);
        Dog dog = addDog("Rex", "+420600111222");
        MainActivity.settings().setSlaveNumbers("+420700333444");
        MainActivity.settings().apply(MainActivity.dogList().getDogList());

        receiveSms("+420600111222", "Rex is http://maps.google.com/maps?q=GEODOG@50.0805,14.4205&z=13");

        assertEquals(new LatLng(50.0805, 14.4205), dog.getLatLng());
        assertEquals(1, dog.getRoute().size());
        boolean marker = false;
        for (Object shape : MainActivity.getMap().getShapes()) {
            marker |= shape instanceof Marker && "Rex".equals(((Marker) shape).getTitle());
        }
        assertTrue(marker);
        assertEquals("+420700333444: Rex is http://maps.google.com/maps?q=GEODOG@50.0805,14.4205&z=13 [from:+420600111222]", nextSms());
    }
}
