/*
 * Parses the text of a device SMS into a GDSMSContent by running a series of independent regex
 * searches over the text, each filling its own fields. Later searches overwrite earlier values, so
 * search and distance end up from the last matching pattern. The sender number n is kept unless
 * the text names one in "[from:...]". The timestamp is set only when some pattern other than
 * "[from:...]" matched, so a timestamp of 0 marks an unrecognised message.
 */
package cz.rennetro.android.anita;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GDSMSAnalyzer {

    /**
     * Boxed fields stay null when the message did not mention that value.
     */
    public static class GDSMSContent {
        public long timestamp;
        public String dogName;
        public String number;
        public Double lat;
        public Double lng;
        public Boolean homeZone;
        public Integer homeRadius;
        public Integer distance;
        public Boolean search;
        public String mobileA;
        public String mobileB;
        public Boolean server;
        public Boolean eco;
        public Integer battery;
    }

    public static GDSMSContent analyzeGDSMS(long t, String n, String s) {

        Pattern p1 = null, p2 = null, p3 = null, p4 = null, p5 = null, p6 = null, p7 = null, p11 = null;
        Matcher m1, m2, m3, m4, m5, m6, m7, m11;

        GDSMSContent smsContent = new GDSMSContent();

        // Newlines become spaces so that patterns using . can span what were separate lines, as
        // the full status pattern needs.
        String s1 = s.replace("\n", " ");

        smsContent.number = n;
        boolean any = false;

        if (p1 == null) {
// Linka is HERE 735 BATTERY 91%
            p1 = Pattern.compile("^(.*?) (is|has)(.*)");
        }
        m1 = p1.matcher(s1);
        // The dog name is the text before the first " is" or " has", e.g. "Linka is HERE 735
        // BATTERY 91%" gives "Linka"; battery capacity and out-of-range replies are excluded so
        // they get no dog name.
        if (m1.find() && ! "Battery capacity".equals(m1.group(1)) && ! m1.group(1).startsWith("Out of input range")) {    // zatim jeden pes
            any = true;
            smsContent.dogName = m1.group(1);
        }

        if (p2 == null) {
// [from:<cislo>] SEARCH off
            p2 = Pattern.compile("\\[from:([^\\]]+)\\]");
        }
        m2 = p2.matcher(s1);
        if (m2.find()) {
            smsContent.number = m2.group(1);
        }

        if (p3 == null) {
// GDOG is http://maps.google.com/maps?q=GEODOG@<lat>,<lng>&z=13
            p3 = Pattern.compile("q=GEODOG@(-?[0-9\\.]+),(-?[0-9\\.]+)&");
        }
        m3 = p3.matcher(s1);
        // The character class also accepts text like "1.2.3", which fails to parse and leaves both
        // coordinates null while the message still counts as recognised.
        if (m3.find()) {
            any = true;
            try {
                smsContent.lat = Double.parseDouble(m3.group(1));
                smsContent.lng = Double.parseDouble(m3.group(2));
            } catch (NumberFormatException nfe) {
                smsContent.lat = null;
                smsContent.lng = null;
            }
        }

        if (p4 == null) {
// [from:<cislo>] SEARCH on
            p4 = Pattern.compile("SEARCH on");
        }
        m4 = p4.matcher(s1);
        if (m4.find()) {
            any = true;
            smsContent.search = true;
        }
        if (p5 == null) {
// [from:<cislo>] SEARCH off
            p5 = Pattern.compile("SEARCH off");
        }
        // If both phrases appear, off wins because it is checked second; a full status report
        // below overrides either.
        m5 = p5.matcher(s1);
        if (m5.find()) {
            any = true;
            smsContent.search = false;
        }

        if (p6 == null) {
// FENCE home on RADIUS 200m SEARCH off DISTANCE 35m ECO on BATTERY 93%...
            p6 = Pattern.compile("DISTANCE (\\d+)m");
        }
        m6 = p6.matcher(s1);
        if (m6.find()) {
            any = true;
            smsContent.distance = Integer.parseInt(m6.group(1));
        }

        if (p7 == null) {
// FENCE home off RADIUS 100m ... SEARCH on DISTANCE 30m ECO on BATTERY 93% MOBILE A ... MOBILE B ... server on
            p7 = Pattern.compile("FENCE home (on|off) RADIUS (\\d+)m (.*)SEARCH (on|off) DISTANCE (\\d+)m ECO (on|off) BATTERY (\\d+)% MOBILE A (.*) MOBILE B (.*) server (on|off)");
        }
        // Matches only when every field of the full status report appears in this exact order;
        // group 3 is skipped. The greedy MOBILE A group runs up to the last " MOBILE B ".
        m7 = p7.matcher(s1);
        if (m7.find()) {
            any = true;
            smsContent.homeZone = "on".equals(m7.group(1));
            smsContent.homeRadius = Integer.parseInt(m7.group(2));
            smsContent.search = "on".equals(m7.group(4));
            smsContent.distance = Integer.parseInt(m7.group(5));
            smsContent.eco = "on".equals(m7.group(6));
            smsContent.battery = Integer.parseInt(m7.group(7));
            smsContent.mobileA = m7.group(8);
            smsContent.mobileB = m7.group(9);
            smsContent.server = "on".equals(m7.group(10));
        }

        if (p11 == null) {
// Out of input range, predefined value is used:distance=50m.
            p11 = Pattern.compile("Out of input range, predefined value is used.*?(\\d+)\\s*m");
        }
        m11 = p11.matcher(s1);
        // E.g. "Out of input range, predefined value is used:distance=50m." sets distance to 50,
        // replacing any earlier value.
        if (m11.find()) {
            any = true;
            smsContent.distance = Integer.parseInt(m11.group(1));
        }

        if (any) {
            smsContent.timestamp = t;
        }

        return smsContent;
    }

}
