/*
 * Holds one event photo record (id, event, URL, date), parsed from either JSON library and stored
 * through ORMLite. Static helpers build HTTP requests: create registers an already hosted URL
 * against an event, and upload sends image bytes as Base64 in the POST body. Both hand the request
 * to the given DefAPI with its delegate receiver, so results arrive through that receiver rather
 * than as a return value. loadFile reads a whole file into memory.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.util.Base64;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.json.JSONObject;

public class Photo extends AbstractModel{

    public static final String ID_FIELD_NAME = "photoID";



    @DatabaseField(generatedId = false,id = true) private int photoID;
    @DatabaseField private int eventID;
    @DatabaseField private String url;
    @DatabaseField private long date;

    /**
     * Not annotated, so ORMLite does not persist it; saveToBD fills it with the DAO it used.
     */
    private Dao<Photo, Integer> photoDao;

    public Photo() {

    }

    public Photo(JSONObject data){
        // Integer.parseInt and Long.parseLong throw NumberFormatException on a non-numeric value,
        // so a bad photoID, eventID or date aborts construction.
        this.photoID = Integer.parseInt(getWithEH(data, "photoID"));
        this.eventID = Integer.parseInt(getWithEH(data, "eventID"));
        this.url = getWithEH(data,"url");
        this.date = Long.parseLong(getWithEH(data, "date"));
    }

    public Photo(JsonObject response) {
        this.photoID = Integer.parseInt(getWithEH(response, "photoID"));
        this.eventID = Integer.parseInt(getWithEH(response, "eventID"));
        this.url = getWithEH(response,"url");
        this.date = Long.parseLong(getWithEH(response, "date"));
    }

    /**
     * The token and event id travel as query parameters and the URL goes in the POST body; nothing
     * is returned, because the reply goes to the API's delegate receiver.
     */
    public static void create(String tokenID, int eventId, String url, DefAPI API) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "photo.create");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("eventID", String.valueOf(eventId));
        httpClientHelper.addParamForPost("url", url);
        API.newRequest(httpClientHelper, 1, API.getDelegateReceiver());
    }

    public static void upload(Person person, ByteArrayOutputStream file, DefAPI API) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        // The upload name embeds the person id: person 42 uploads as nova_foto42.png, so each
        // person's uploads share one fixed name.
        String newFileName = "nova_foto" + person.getPersonID() + ".png";
        // Android's Base64.DEFAULT wraps lines, so the encoded body contains newline characters
        // every 76 output characters.
        String fileInBase64 = Base64.encodeToString(file.toByteArray(), Base64.DEFAULT);
        httpClientHelper.addParamForGet("action", "file.create");
        httpClientHelper.addParamForGet("tokenID", person.getTokenID());
        httpClientHelper.addParamForGet("name", newFileName);
        // Width and height are sent as fixed values of 480 alongside the file.
        httpClientHelper.addParamForGet("width", "480");
        httpClientHelper.addParamForGet("height", "480");
        httpClientHelper.addParamForPost("file", fileInBase64);
        API.newRequest(httpClientHelper, 1, API.getDelegateReceiver());
    }

    /**
     * Sizes the buffer from file.length() up front, then keeps reading until the buffer is full or
     * read reports end of stream. For a 10-byte file, a first read of 6 and a second of 4 bring
     * offset to 10 and end the loop.
     */
    static byte[] loadFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        long length = file.length();

        byte[] arr = new byte[(int) length];

        int offset = 0;
        int numRead = 0;

        while (offset < arr.length
                && (numRead = is.read(arr, offset, arr.length - offset)) >= 0) {
            offset += numRead;
        }

        // A short read, as when the file shrank after its length was taken, ends in IOException
        // instead of returning a partly empty array.
        if (offset < arr.length) {
            throw new IOException("Could not completely read file "
                    + file.getName());
        }

        is.close();
        return arr;
    }

    public void saveToBD(Activity activity) {

        DatabaseHelper dbHelper = ContentHelper.getDbHelper(activity);
        try {
            photoDao = dbHelper.getPhotoDao();
            // Upserts by photoID, so a photo already stored under that id is replaced with these
            // values.
            photoDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getPhotoID() {
        return photoID;
    }

    public void setPhotoID(int photoID) {
        this.photoID = photoID;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Photo)) return false;

        Photo photo = (Photo) o;

        // Two photos are equal only when both photoID and eventID match; url and date are ignored.
        if (getPhotoID() != photo.getPhotoID()) return false;
        return getEventID() == photo.getEventID();

    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals uses: photoID 5 and eventID 2 give 31 * 5 + 2 =
        // 157.
        int result = getPhotoID();
        result = 31 * result + getEventID();
        return result;
    }
}
