package com.beldario.appid1849;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.beldario.appid1849.expansion.StartHelper;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Settings;
import com.beldario.appid1849.start.CenterMenuHandler;
import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.oscim.core.GeoPoint;
import org.oscim.tiling.source.mapfile.Projection;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Real input for tests, as the app's servers and a device hold it: the offline map file, the
 * routing graph, the city's main DB, a finished first start, and servers for the example hosts.
 */
public class Fixtures {

    /** Route ends on the graph's streets (points on its outermost nodes find no route). */
    public static final GeoPoint ROUTE_FROM = new GeoPoint(55.7500, 37.6102);
    /**
     * ROUTE_FROM lies on Alpha Street between nodes 1 and 2. ROUTE_TO, which is also marker 101's
     * position, sits just off node 5 at the end of Beta Street.
     */
    public static final GeoPoint ROUTE_TO = new GeoPoint(55.7528, 37.6139);

    /** Main DB: top category 1 "Sights" > category 7 "Museums" with markers 101 (description, gallery), 102, 103. */
    public static final String CATEGORY_TOP = "1";
    public static final String CATEGORY = "7";
    public static final String MARKER_ID = "101";
    public static final String MARKER_NAME = "City Museum";
    /**
     * Stored in marker 101's gallery column; the other two markers have an empty gallery.
     */
    public static final String GALLERY_URL = "http://content.example/files/gallery/1849/101.json";

    /**
     * A mapsforge map of the city's borders (the bundled menu's map_border_*): the header and one
     * zoom interval (base zoom 14, zoom 0-21) whose blocks are all empty.
     */
    public static File writeMapFile(File file) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject menu = (JSONObject) new CenterMenuHandler(app, null, new Settings().getAppId(app)).loadAssetJson();
        int[] box = new int[4];
        String[] keys = {"map_border_bottom", "map_border_left", "map_border_top", "map_border_right"};
        for (int i = 0; i < 4; i++) {
            // Degrees become microdegrees, the int unit the header uses, so 55.75 becomes
            // 55750000. Rounding keeps a product that falls just below the integer from losing
            // one. The keys run bottom, left, top, right, the order the loop below writes them in.
            box[i] = (int) Math.round(Double.parseDouble(menu.get(keys[i]).toString()) * 1e6);
        }
        int zoom = 14;
        // This counts the tiles covering the box at the base zoom. Tile Y grows southwards, so the
        // bottom edge gives the larger Y. For example, X 9900..9902 and Y 5120..5121 give 3 × 2 =
        // 6 blocks and a 30-byte sub-file.
        long blocks = (Projection.longitudeToTileX(box[3] / 1e6, zoom) - Projection.longitudeToTileX(box[1] / 1e6, zoom) + 1)
                * (Projection.latitudeToTileY(box[0] / 1e6, zoom) - Projection.latitudeToTileY(box[2] / 1e6, zoom) + 1);
        // Each index entry is 5 bytes; all point at the sub-file's end, so every block is empty.
        long subFileSize = blocks * 5;
        // These are the bytes after the 24-byte magic string and size field: version 4, file size
        // 8, date 8, box 16, tile size 2, projection 9, flags 1, tag counts 2+2, interval count 1
        // and one interval 19. Together they make 72, so any added field must be counted here.
        int headerSize = 72;
        // The sub-file begins right after the header, at byte 96.
        long start = 24 + headerSize;
        // FileOutputStream fails if the folder does not exist yet.
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("mapsforge binary OSM");
            out.writeInt(headerSize);
            out.writeInt(3);
            // The file size is the header plus the sub-file, which holds only the index.
            out.writeLong(start + subFileSize);
            out.writeLong(1546300800000L);
            for (int value : box) {
                out.writeInt(value);
            }
            out.writeShort(256);
            // Length prefix of the projection string; it must equal the 8 bytes of "Mercator".
            out.writeByte(8);
            out.writeBytes("Mercator");
            // no optional fields, no POI tags, no way tags, one zoom interval
            out.writeByte(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeByte(1);
            // Base zoom, then min and max zoom, then the sub-file's start and size.
            out.writeByte(zoom);
            out.writeByte(0);
            out.writeByte(21);
            out.writeLong(start);
            out.writeLong(subFileSize);
            // One entry per block. The high byte of the 5-byte offset is 0 and the int holds the
            // rest, so the cast holds only while the sub-file stays below 2 GiB.
            for (long i = 0; i < blocks; i++) {
                out.writeByte(0);
                out.writeInt((int) subFileSize);
            }
        }
        return file;
    }

    /**
     * A car and foot graph of three named streets: Alpha Street (55.7500, 37.6100-37.6140), Beta
     * Street (37.6140, 55.7500-55.7530) and Gamma Lane between them.
     */
    public static void buildGraph(File ghFolder) throws IOException {
        File osm = File.createTempFile("city", ".osm");
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n");
        // Nodes get ids 1-6 from index + 1, and node 6 is Gamma Lane's bend. Double.toString
        // writes these magnitudes as plain decimals.
        double[][] nodes = {{55.7500, 37.6100}, {55.7500, 37.6120}, {55.7500, 37.6140}, {55.7515, 37.6140}, {55.7530, 37.6140}, {55.7515, 37.6120}};
        for (int i = 0; i < nodes.length; i++) {
            xml.append("<node id='").append(i + 1).append("' version='1' lat='").append(nodes[i][0]).append("' lon='").append(nodes[i][1]).append("'/>\n");
        }
        // Each row holds a name, then node refs. Gamma Lane joins Alpha's middle node 2 to Beta's
        // middle node 4, which gives a second path between the streets.
        String[][] ways = {{"Alpha Street", "1", "2", "3"}, {"Beta Street", "3", "4", "5"}, {"Gamma Lane", "2", "6", "4"}};
        for (int i = 0; i < ways.length; i++) {
            xml.append("<way id='").append(i + 10).append("' version='1'>");
            for (int n = 1; n < ways[i].length; n++) {
                xml.append("<nd ref='").append(ways[i][n]).append("'/>");
            }
            // highway=residential is a road that both the car and foot encoders accept.
            xml.append("<tag k='highway' v='residential'/><tag k='name' v='").append(ways[i][0]).append("'/></way>\n");
        }
        FileUtils.writeStringToFile(osm, xml.append("</osm>\n").toString(), "UTF-8");
        GraphHopper hopper = new GraphHopperOSM();
        hopper.setDataReaderFile(osm.getPath());
        hopper.setGraphHopperLocation(ghFolder.getPath());
        hopper.setEncodingManager(EncodingManager.create("car,foot"));
        // Imports the OSM file into ghFolder, or loads the graph if the folder already holds one.
        hopper.importOrLoad();
        hopper.close();
        // The OSM file is needed only for the import, so it goes after it.
        osm.delete();
    }

    /**
     * The main DB the server serves (main1849.sqlite): version 9, the catalog tables and three
     * markers on the graph's streets.
     */
    public static File writeMainDb(File file) {
        file.getParentFile().mkdirs();
        // Starts from an empty file, because the CREATE TABLE statements fail if their tables
        // already exist.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE version (version INTEGER)");
        db.execSQL("INSERT INTO version VALUES (?)", new Object[]{9});
        db.execSQL("CREATE TABLE map_list_first (id INTEGER PRIMARY KEY AUTOINCREMENT, map_id INTEGER, map_name_en TEXT, map_name_ru TEXT)");
        db.execSQL("INSERT INTO map_list_first (map_id, map_name_en, map_name_ru) VALUES (?, ?, ?)", new Object[]{CATEGORY_TOP, "Sights", "Достопримечательности"});
        db.execSQL("CREATE TABLE map_list (id INTEGER PRIMARY KEY AUTOINCREMENT, map_id INTEGER, map_id_first INTEGER, map_name TEXT, map_name_en TEXT, map_name_ru TEXT, map_icon TEXT)");
        db.execSQL("INSERT INTO map_list (map_id, map_id_first, map_name, map_name_en, map_name_ru, map_icon) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{CATEGORY, CATEGORY_TOP, "Museums", "Museums", "Музеи", ""});
        db.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY AUTOINCREMENT, icon_url, name NOT NULL, latitude FLOAT NOT NULL, "
                + "longitude FLOAT NOT NULL, description, favorite BOOL, map_id INTEGER, server_id INTEGER, address, gallery, ratingPlus, lang)");
        // Values follow the placeholder order: name, latitude, longitude, description, map_id,
        // server_id, address, gallery, ratingPlus. icon_url, favorite and lang are fixed. Marker
        // 101 stands at ROUTE_TO, 102 on Alpha Street and 103 by Gamma Lane.
        Object[][] markers = {
                {MARKER_NAME, 55.7528, 37.6139, "A museum of the city's history.", CATEGORY, MARKER_ID, "Beta Street 5", GALLERY_URL, "150"},
                {"Art Gallery", 55.7501, 37.6110, "", CATEGORY, "102", "Alpha Street 2", "", "20"},
                {"Science Museum", 55.7515, 37.6125, "", CATEGORY, "103", "Gamma Lane 1", "", "0"}};
        for (Object[] m : markers) {
            db.execSQL("INSERT INTO markers (icon_url, name, latitude, longitude, description, favorite, map_id, server_id, address, gallery, ratingPlus, lang) "
                    + "VALUES ('', ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, 'en')", m);
        }
        db.close();
        return file;
    }

    /**
     * A finished first start: the bundled menu applied by CenterMenuHandler (kept as
     * <work folder>data/main_json_1849), the map <work folder>offlineMap1849-gh/offlineMap1849.map
     * beside its graph, the main DB as the "patch" OBB file, the stored hash and build dates, and the
     * storage permission granted. SplashActivity then opens SearchGlActivity.
     */
    public static void installCity(Context context) throws IOException {
        String appId = new Settings().getAppId(context);
        MyPreferencesManager preferences = new MyPreferencesManager(context);
        CenterMenuHandler menuHandler = new CenterMenuHandler(context, preferences, appId);
        JSONObject menu = (JSONObject) menuHandler.loadAssetJson();
        menuHandler.processJson(menu);
        // What StartInitActivity/CopyDatabaseService and MapForgeDownloadReceiver store after the downloads
        preferences.saveStringPreferences("sqlite_hash_" + appId, menu.get("sqlite_hash").toString());
        preferences.saveIntPreferences("is_db_need_update", 0);
        preferences.saveStringPreferences("db_build_date_device_" + appId, menu.get("db_build_date_server").toString());
        preferences.saveStringPreferences("map_build_date_v3_device_" + appId, menu.get("map_build_date_v3_server").toString());
        preferences.saveIntPreferences("map_setting_type_user", 2);
        // The graph and the map share a folder named after this preference, so the map lies beside
        // its graph as <name>-gh/<name>.map.
        String name = preferences.loadStringPreferences("offline_map_name");
        File ghFolder = new File(new Helper(context).getMobotexFolder() + name + "-gh");
        buildGraph(ghFolder);
        writeMapFile(new File(ghFolder, name + ".map"));
        // The empty override leaves out status updates; only the OBB path is used.
        writeMainDb(new File(new StartHelper(context, appId, preferences) {
            @Override
            public void updateZipStatus(String status) {
            }
        }.getObbDBPath()));
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A started server for the http example hosts (port 80), which src/test/resources/hosts points here. */
    public static MockWebServer server(int port) throws IOException {
        MockWebServer server = new MockWebServer();
        // Bound to loopback, where the hosts file sends the example hosts. The port must be free,
        // so callers shut the server down after use.
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    /**
     * A started https server for api.regions.example (port 443) whose certificate every OkHttpClient
     * built afterwards trusts: the platform trust store named by javax.net.ssl.trustStore holds it.
     */
    public static MockWebServer httpsServer() throws Exception {
        // The name must match the host the client connects to, or hostname verification fails.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("api.regions.example").build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store; entries can be added only after it.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("api.regions.example", certificate.certificate());
        File file = File.createTempFile("truststore", ".p12");
        // The file must outlive this method, because it is read later when a trust manager is
        // built from these properties.
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, "test".toCharArray());
        }
        // These properties must be set before the JVM's default SSL context is first created,
        // because it keeps the trust store it started with. The password must match the one the
        // store was saved with.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "test");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        MockWebServer server = new MockWebServer();
        // false: the server is not a tunnel proxy and answers TLS directly.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return server;
    }
}
