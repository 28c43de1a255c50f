package cc.zalroria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.solledor.geolib.accelerometer.AccelerometerRecord;
import net.solledor.geolib.data.db.DatabaseHandler;
import net.solledor.geolib.types.GeoRecord;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location buffer's rules that tracking rests on. */
@RunWith(RobolectricTestRunner.class)
public class GeolibDatabaseTest {

    static GeoRecord record(long _time, double _latitude) {
        Location l = new Location("gps");
        l.setTime(_time);
        l.setLatitude(_latitude);
        l.setLongitude(14.5);
        l.setAccuracy(12);
        return new GeoRecord(l);
    }

    static long[] times(List<GeoRecord> _records) {
        long[] times = new long[_records.size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = _records.get(i).getLocation().getTime();
        }
        return times;
    }

    @Test
    public void recordsComeBackAsStored() throws Exception {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        GeoRecord r = record(5000, 46.05);
        r.addWiFi(new String[] { "home", "cafe" });
        r.setDetectedActivities(new ActivityRecognitionResult(
                Arrays.asList(new DetectedActivity(DetectedActivity.WALKING, 70)), 5000, 5000));
        r.addAccelerometerRec(new AccelerometerRecord(0.5f, 1.0f, 9.8f));
        db.addGeoRecord(r);
        GeoRecord back = db.getGeoLocRecords(10, true).get(0);
        assertEquals(46.05, back.getLocation().getLatitude(), 1e-9);
        assertEquals(12, back.getLocation().getAccuracy(), 1e-6);
        assertArrayEquals(new String[] { "home", "cafe" }, back.getWifis());
        assertEquals(DetectedActivity.WALKING, back.getMostProbableActivity().getType());
        assertEquals("0.5,", back.getAccelerometer_x());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(r);
        GeoRecord read = (GeoRecord) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(46.05, read.getLocation().getLatitude(), 1e-9);
        assertEquals(DetectedActivity.WALKING, read.getMostProbableActivity().getType());
    }

    @Test
    public void sensorActivityIsReadInAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(GeoRecord.SolleDorSensorActivity.STILL, GeoRecord.SolleDorSensorActivity
                    .valueOfJson(new JSONObject("{\"sensor_activity_all\":{\"still\":0.8,\"walking\":0.2}}")));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void chunksComeInTimeOrderAndDeletesGoUpToATime() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        for (long t : new long[] { 300, 100, 400, 200 }) {
            db.addGeoRecord(record(t, 46));
        }
        assertArrayEquals(new long[] { 100, 200, 300 }, times(db.getGeoLocRecords(3, true)));
        assertArrayEquals(new long[] { 400, 300 }, times(db.getGeoLocRecords(2, false)));
        db.deleteLocations(300);
        assertArrayEquals(new long[] { 400 }, times(db.getGeoLocRecords(10, true)));
    }

    @Test
    public void versionTwoDatabaseIsUpgradedWithItsRows() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("geoLocationDB"), null);
        old.execSQL("CREATE TABLE geoLocation(time integer PRIMARY KEY AUTOINCREMENT, provider TEXT, speed FLOAT,"
                + " accuracy FLOAT, bearing FLOAT, altitude DOUBLE, longitude DOUBLE, latitude DOUBLE, still INT8,"
                + " onFoot INT8, walking INT8, running INT8, onBicycle INT8, inVehicle INT8, tiliting INT8,"
                + " unknown INT8, wifi INT8)");
        old.execSQL("INSERT INTO geoLocation VALUES (700, 'gps', 0, 8, 0, 0, 14.5, 46.1, 0, 0, 0, 0, 0, 0, 0, 0, '')");
        old.setVersion(2);
        old.close();
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.addGeoRecord(record(800, 46.2));
        List<GeoRecord> rows = db.getGeoLocRecords(10, true);
        assertArrayEquals(new long[] { 700, 800 }, times(rows));
        assertEquals(46.1, rows.get(0).getLocation().getLatitude(), 1e-9);
    }
}
