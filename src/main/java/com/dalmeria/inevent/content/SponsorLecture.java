package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * Sponsor to lecture link
 */
public class SponsorLecture {
    /**
     * Foreign columns take ORMLite's default name, the field name plus "_id".
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign = true)
    private Lecture lecture;
    @DatabaseField(foreign = true)
    private Sponsor sponsor;

    public SponsorLecture() {
    }

    public SponsorLecture(Lecture lecture, Sponsor sponsor) {
        this.lecture = lecture;
        this.sponsor = sponsor;
    }
}
