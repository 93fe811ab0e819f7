/*
 * Stream record for one lecture, stored with ORMLite under streamID and built from an org.json
 * JSONObject. The constructor maps the JSON keys activityStreamID and activityID onto streamID and
 * lectureID, and reads the rtmp, rtsp and recording strings and the begin and end dates as longs.
 * saveToBD writes the row with createOrUpdate and prints any SQLException.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONObject;

/**
 * Manages Activity Stream
 */
public class Stream extends AbstractModel {
    /** Constants */
    public static final String ID_FIELD_NAME = "streamID";

    /** Database Fields */
    @DatabaseField(generatedId = false, id = true)
    private int streamID;
    /**
     * Holds the JSON activityID, which ties the stream to a lecture by its activity id.
     */
    @DatabaseField
    private int lectureID;
    @DatabaseField
    private String rtmp;
    @DatabaseField
    private String rtsp;
    @DatabaseField
    private String recording;
    /**
     * Both dates are stored as longs parsed straight from the JSON strings, with no conversion.
     */
    @DatabaseField
    private long dateBegin;
    @DatabaseField
    private long dateEnd;

    public Stream() {
        super();
    }

    /**
     * Calls the no-argument super constructor rather than passing the object up. Integer.parseInt
     * and Long.parseLong throw NumberFormatException on non-numeric values, so activityStreamID,
     * activityID, dateBegin and dateEnd must all be numeric.
     */
    public Stream(JSONObject object) {
        super();

        streamID = Integer.parseInt(getWithEH(object, "activityStreamID"));
        lectureID = Integer.parseInt(getWithEH(object, "activityID"));
        rtmp = getWithEH(object, "rtmp");
        rtsp = getWithEH(object, "rtsp");
        recording = getWithEH(object, "recording");
        dateBegin = Long.parseLong(getWithEH(object, "dateBegin"));
        dateEnd = Long.parseLong(getWithEH(object, "dateEnd"));
    }

    public int getStreamID() {
        return streamID;
    }

    public void setStreamID(int streamID) {
        this.streamID = streamID;
    }

    public int getLectureID() {
        return lectureID;
    }

    public void setLectureID(int lectureID) {
        this.lectureID = lectureID;
    }

    public String getRtmp() {
        return rtmp;
    }

    public void setRtmp(String rtmp) {
        this.rtmp = rtmp;
    }

    public String getRtsp() {
        return rtsp;
    }

    public void setRtsp(String rtsp) {
        this.rtsp = rtsp;
    }

    public String getRecording() {
        return recording;
    }

    public void setRecording(String recording) {
        this.recording = recording;
    }

    public long getDateBegin() {
        return dateBegin;
    }

    public void setDateBegin(long dateBegin) {
        this.dateBegin = dateBegin;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(long dateEnd) {
        this.dateEnd = dateEnd;
    }

    /**
     * createOrUpdate is keyed on streamID, so saving a stream with an existing id replaces that
     * row.
     */
    public void saveToBD(Context context){
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
        try {
            Dao<Stream, Integer> dao = dbHelper.getStreamDao();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
