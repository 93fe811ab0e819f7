package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

/**
 * One conversation of the chat list: the other person, the last message and the event it belongs
 * to. date copies the last message's date, so the list can be ordered by it.
 */
public class PersonChat {

    /**
     * Built from the person and event IDs, so saving a fresh PersonChat for a pair that is already
     * stored replaces that row instead of adding a second one.
     */
    @DatabaseField(id = true, generatedId = false)
    private long id;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Person person;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Chat lastChat;
    @DatabaseField(foreign = true)
    private Event event;
    @DatabaseField
    private long date;

    public PersonChat() {
    }

    /**
     * lastChat may be null for a conversation with no message yet.
     */
    public PersonChat(Person person, Chat lastChat, Event event) {
        this.id = ((long) event.getEventID() << 32) | person.getPersonID();
        this.person = person;
        this.event = event;
        setLastChat(lastChat);
    }

    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getPersonChatDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Person getPerson() {
        return person;
    }

    public Chat getLastChat() {
        return lastChat;
    }

    public void setLastChat(Chat lastChat) {
        this.lastChat = lastChat;
        this.date = lastChat != null ? lastChat.getDate() : 0;
    }
}
